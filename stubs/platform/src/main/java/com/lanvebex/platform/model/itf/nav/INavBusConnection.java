package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;

/**
 * Stand-in for the host platform: a navigable connection (an instance).
 */
public interface INavBusConnection extends INavBus {

    INavBusObject getFrom() throws CommonWebException;

    INavBusObject getTo() throws CommonWebException;
}
