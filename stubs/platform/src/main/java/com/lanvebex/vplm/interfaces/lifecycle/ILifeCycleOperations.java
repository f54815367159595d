package com.lanvebex.vplm.interfaces.lifecycle;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: lifecycle operations on entities.
 */
public interface ILifeCycleOperations {

    /** Clones the entities under the new names; answers the PLM ids of the clones (empty for a failure). */
    String[] clone(PLMxEntityDef[] entities, String[] newNames) throws PLMxModelerException;
}
