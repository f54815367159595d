/*
 * Sets or clears the configuration change variant effectivity on one instance, resolving its
 * physical id to an object id, a navigation connection and then a filterable object.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;

public class SaveDecouplingEffectivity {

	/**
	 * Whenever this returns, the result is false; a refused change is reported only by the
	 * exception, so callers learn of failure by catching it.
	 */
	public static boolean save(BasicSwitchAdapter adapter, String effectiviy, String xid) throws Exception {
		IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(adapter.getContext());
		Oxid oxid = IdentificationServicesProvider.getOxidService().getOxidFromPid(adapter.getContext(), xid);
		INavBusConnection node = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(adapter.getContext(), oxid);
		IConfigNavFilterable filtrable = factory.createFilterable(adapter.getContext(), node);
		boolean hasEffectivity = filtrable.hasEffectivity(adapter.getContext());
		boolean save;
		// Only an instance that already has effectivity is unset, and only when the new expression
		// is empty; for an instance without effectivity, an empty string is still passed to
		// setExpressions.
		if (hasEffectivity) {
			if (effectiviy.isEmpty()) {
				save = filtrable.unsetExpressions(adapter.getContext(),
						new IConfigExpressionServices.CfgDomain[] { IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT });
			} else {
				IConfigExpressionServices.CfgExpressionDomain o = IConfigExpressionServices.CfgExpressionDomain.set(effectiviy,
						IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
				save = filtrable.setExpressions(adapter.getContext(), new IConfigExpressionServices.CfgExpressionDomain[] { o });
			}
		} else {
			IConfigExpressionServices.CfgExpressionDomain o = IConfigExpressionServices.CfgExpressionDomain.set(effectiviy,
					IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
			save = filtrable.setExpressions(adapter.getContext(), new IConfigExpressionServices.CfgExpressionDomain[] { o });
		}

		// A false result from either the set or the unset call prints the expression and raises an
		// exception naming xid.
		if (!save) {
			System.out.println("Not save " + effectiviy);
			throw new Exception("Can not set or unset effectivity for this instance " + xid);
		}

		return false;
	}

}
