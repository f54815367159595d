/*
 * Package-private contract for applying an EnoviaObject's changes through the switch adapter.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

interface IModify {

    void modify(BasicSwitchAdapter pBasicSwitchAdapter, EnoviaObject pEnoviaObject) throws Exception;

}
