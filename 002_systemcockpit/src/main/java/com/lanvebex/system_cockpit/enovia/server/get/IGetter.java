package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

import java.util.List;

/**
 * Interface allowing to get all relative property or tree related to a
 * Enovia Object
 */
public interface IGetter {

    /**
     * Return a List of EnoviaObject attached to a given physical Id
     */
    List<EnoviaObject> get(String physicalId, BasicSwitchAdapter ba) throws Exception;

}
