package com.lanvebex.vplm.logicalNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

/**
 * Stand-in for the host platform: one end of a logical connection, the path of entities it points to.
 */
public interface ILogicalConnectionPoint {

    PLMxEntityDef[] getPath();
}
