package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;

/**
 * Stand-in for the host platform: a navigable connection (an instance), between two objects.
 */
public interface INavBusConnection extends INavBus {

    INavBusObject getFrom() throws CommonWebException;

    INavBusObject getTo() throws CommonWebException;
}
