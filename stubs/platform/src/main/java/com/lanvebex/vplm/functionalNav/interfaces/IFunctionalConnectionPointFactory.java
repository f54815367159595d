package com.lanvebex.vplm.functionalNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import matrix.db.Context;

/**
 * Stand-in for the host platform: makes functional connection points from entity paths.
 */
public interface IFunctionalConnectionPointFactory {

    IFunctionalConnectionPoint createFunctionalConnectionPointFromEntities(Context ctx, PLMxEntityDef[] path);

    IFunctionalConnectionPoint createFunctionalConnectionPointFromEntities(PLMxEntityDef[] path);
}
