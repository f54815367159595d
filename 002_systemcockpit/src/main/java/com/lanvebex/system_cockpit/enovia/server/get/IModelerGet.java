package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

/**
 * Getters that report whether an incoming message needs an entity definition.
 */
public interface IModelerGet {

    /**
     * Retrieve information if an entityDef is required or not
     *
     * @param message incoming message (containing IDs and required infos)
     * @param ba current switch adapter
     */
    boolean needContextUtil(String message, BasicSwitchAdapter ba);

}
