/*
 * Package-private contract for creating references, instances between a parent and a child
 * reference, and connections on a reference. Each method takes the switch adapter and may throw
 * any Exception.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;

interface ICreate {
    
    EnoviaReference createReference(EnoviaReference pEnoviaReference, BasicSwitchAdapter pSwitchAdapter) throws Exception;
    
    EnoviaInstance createInstance(EnoviaInstance pEnoviaInstance, EnoviaReference pParent, EnoviaReference pChild, BasicSwitchAdapter pSwitchAdapter) throws Exception;
    
    EnoviaConnection createConnection(EnoviaConnection pConnection, EnoviaReference pReference, BasicSwitchAdapter pSwitchAdapter) throws Exception;

}
