/*
 * setExpressions joins the texts of all domains with no separator, and unsetExpressions clears the
 * whole expression whatever domains it gets, whereas the host platform handles each domain's
 * expression on its own.
 */
package com.matrixone.apps.factory;

import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;

import hoststub.Kernel;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the effectivity of a kernel instance, kept in its attributes
 * V_hasConfigEffectivity and V_EffectivityExpression (see Plm.passes for how filters read it).
 */
public class ConfigFilterablesFactory {

    public static IConfigFilterablesFactory getConfigFilterablesFactory(Context ctx) {
        return (c, instance) -> {
            Kernel.Rel rel = Kernel.get().rel(((IOxIdentifiable) instance).getOxid().getPhysicalid());
            return new IConfigNavFilterable() {
                @Override
                public boolean hasEffectivity(Context c2) {
                    return !value(rel, Plm.EFFECTIVITY).isEmpty();
                }

                @Override
                public boolean setExpressions(Context c2, IConfigExpressionServices.CfgExpressionDomain[] expressions) throws matrix.util.MatrixException {
                    StringBuilder expr = new StringBuilder();
                    for (IConfigExpressionServices.CfgExpressionDomain e : expressions) expr.append(e.getExpression());
                    Kernel.get().setAttribute(rel, Plm.EFFECTIVITY, expr.toString());
                    Kernel.get().setAttribute(rel, "V_hasConfigEffectivity", expr.length() > 0 ? "TRUE" : "FALSE");
                    return true;
                }

                @Override
                public boolean unsetExpressions(Context c2, IConfigExpressionServices.CfgDomain[] domains) throws matrix.util.MatrixException {
                    Kernel.get().setAttribute(rel, Plm.EFFECTIVITY, "");
                    Kernel.get().setAttribute(rel, "V_hasConfigEffectivity", "FALSE");
                    return true;
                }
            };
        };
    }

    private static String value(Kernel.Item it, String attr) {
        String key = Kernel.get().attributeKey(it, attr);
        return key == null ? "" : it.attributes.get(key);
    }
}
