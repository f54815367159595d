/*
 * Base for deferred post-save steps, offering two empty save hooks, one taking only the adapter
 * and one that also collects created objects, for subclasses to override.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

import java.util.List;

public abstract class AbstractPostEntity {

	protected  void save(BasicSwitchAdapter basicSwitchAdapter) throws Throwable{
		
	}
	protected void save(BasicSwitchAdapter basicSwitchAdapter,List<EnoviaCreatedObject> createdObjects) throws Throwable {
		
	}
	
	
}
