/*
 * Adds no methods; it is IModify under its own type name.
 */
package com.lanvebex.system_cockpit.enovia.server;

public interface IPLMModify extends IModify {
    
}
