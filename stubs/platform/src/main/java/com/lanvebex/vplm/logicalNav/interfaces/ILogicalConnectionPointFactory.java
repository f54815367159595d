package com.lanvebex.vplm.logicalNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import matrix.db.Context;

/**
 * Stand-in for the host platform: makes logical connection points from entity paths.
 */
public interface ILogicalConnectionPointFactory {

    ILogicalConnectionPoint createLogicalConnectionPointFromEntities(Context ctx, PLMxEntityDef[] path);

    ILogicalConnectionPoint createLogicalConnectionPointFromEntities(PLMxEntityDef[] path);
}
