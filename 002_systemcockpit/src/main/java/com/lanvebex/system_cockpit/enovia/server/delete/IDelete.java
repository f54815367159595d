/*
 * Contract for removing an EnoviaObject through the adapter, implemented by each destructor class.
 */
package com.lanvebex.system_cockpit.enovia.server.delete;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

public interface IDelete
{
    void delete(EnoviaObject obj, BasicSwitchAdapter call) throws Exception;
}
