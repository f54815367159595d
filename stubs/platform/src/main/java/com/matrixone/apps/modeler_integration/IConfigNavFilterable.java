package com.matrixone.apps.modeler_integration;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the effectivity of an instance.
 */
public interface IConfigNavFilterable {

    boolean hasEffectivity(Context ctx) throws MatrixException;

    boolean setExpressions(Context ctx, IConfigExpressionServices.CfgExpressionDomain[] expressions) throws MatrixException;

    boolean unsetExpressions(Context ctx, IConfigExpressionServices.CfgDomain[] domains) throws MatrixException;
}
