/*
 * Default for the modeler getters: needContextUtil answers true for any id and adapter.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

public class AbstractModelGet implements IModelerGet {
	@Override
	public boolean needContextUtil(String id, BasicSwitchAdapter adapter) {	
		return true;
	}

}
