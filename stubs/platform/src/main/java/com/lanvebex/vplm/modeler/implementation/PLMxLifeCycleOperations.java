package com.lanvebex.vplm.modeler.implementation;

import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import hoststub.PlmAuthoring;

/**
 * Stand-in for the host platform: the lifecycle operations modeler
 * ("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations"). A clone copies a reference
 * with its instances on the kernel store (see hoststub.PlmAuthoring.clone).
 */
public class PLMxLifeCycleOperations implements ILifeCycleOperations, IPLMCoreAbstractModeler {

    private final PLMCoreModelerSession session;

    public PLMxLifeCycleOperations(PLMCoreModelerSession session) {
        this.session = session;
    }

    @Override
    public String getModelerName() {
        return getClass().getName();
    }

    /** The PLM ids of the clones, an empty id for an entity that could not be cloned. */
    @Override
    public String[] clone(PLMxEntityDef[] entities, String[] newNames) {
        String[] res = new String[entities.length];
        for (int i = 0; i < entities.length; i++) {
            try {
                res[i] = PlmAuthoring.clone(session.getContext().getUser(), entities[i], newNames[i]);
            } catch (PLMxModelerException e) {
                res[i] = "";
            }
        }
        return res;
    }
}
