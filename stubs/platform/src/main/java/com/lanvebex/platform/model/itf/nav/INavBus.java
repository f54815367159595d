package com.lanvebex.platform.model.itf.nav;

/**
 * Stand-in for the host platform: a navigable object or connection.
 */
public interface INavBus {
}
