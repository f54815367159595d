package com.lanvebex.vplm.functionalNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

/**
 * Stand-in for the host platform: one end of a functional connection, the path of entities it points to.
 */
public interface IFunctionalConnectionPoint {

    PLMxEntityDef[] getPath();
}
