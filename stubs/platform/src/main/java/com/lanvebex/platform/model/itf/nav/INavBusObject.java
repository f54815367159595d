package com.lanvebex.platform.model.itf.nav;

/**
 * Stand-in for the host platform: a navigable business object (or implement connection).
 */
public interface INavBusObject extends INavBus {
}
