package com.matrixone.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: gives the effectivity of instances.
 */
public interface IConfigFilterablesFactory {

    IConfigNavFilterable createFilterable(Context ctx, INavBusConnection instance) throws MatrixException;
}
