package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: a navigable connection (an instance) of the kernel.
 */
public class NavBusConnection extends NavBusItem implements INavBusConnection {

    public NavBusConnection(Kernel.Rel rel) {
        this(rel, null);
    }

    /** A connection whose ends list their children through the filter. */
    public NavBusConnection(Kernel.Rel rel, NavigationServicesProvider.ChildFilter filter) {
        super(rel, filter);
    }

    /** The kernel connection; fails when it no longer exists. */
    public Kernel.Rel rel() throws CommonWebException {
        return (Kernel.Rel) item();
    }

    @Override
    public INavBusObject getFrom() throws CommonWebException {
        return new NavBusObject(rel().from, filter);
    }

    @Override
    public INavBusObject getTo() throws CommonWebException {
        return new NavBusObject(rel().to, filter);
    }
}
