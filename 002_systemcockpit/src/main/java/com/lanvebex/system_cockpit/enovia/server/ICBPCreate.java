/*
 * Adds no methods; it is ICreate under its own type name.
 */
package com.lanvebex.system_cockpit.enovia.server;

public interface ICBPCreate extends ICreate {
    
}
