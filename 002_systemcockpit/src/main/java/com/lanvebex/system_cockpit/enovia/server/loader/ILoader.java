/*
 * Contract for loaders: load takes an object id, a type and an adapter and returns the loaded
 * EnoviaObject.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

public interface ILoader {

    EnoviaObject load(
        String id, 
        String type, 
        BasicSwitchAdapter adapter
    ) throws Exception;
}
