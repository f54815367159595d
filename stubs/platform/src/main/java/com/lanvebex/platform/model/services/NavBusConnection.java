package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: a navigable connection (an instance) of the kernel; equal when they
 * name the same connection.
 */
public class NavBusConnection implements INavBusConnection, IOxIdentifiable {

    private final Oxid oxid;
    private final NavigationServicesProvider.ChildFilter filter;

    public NavBusConnection(Kernel.Rel rel) {
        this(rel, null);
    }

    /** A connection whose ends list their children through the filter. */
    public NavBusConnection(Kernel.Rel rel, NavigationServicesProvider.ChildFilter filter) {
        this.oxid = new Oxid(rel);
        this.filter = filter;
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    /** The kernel connection; fails when it no longer exists. */
    public Kernel.Rel rel() throws CommonWebException {
        return (Kernel.Rel) NavBusObject.item(oxid);
    }

    @Override
    public INavBusObject getFrom() throws CommonWebException {
        return new NavBusObject(rel().from, filter);
    }

    @Override
    public INavBusObject getTo() throws CommonWebException {
        return new NavBusObject(rel().to, filter);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NavBusConnection && ((NavBusConnection) o).oxid.equals(oxid);
    }

    @Override
    public int hashCode() {
        return oxid.hashCode();
    }

    @Override
    public String toString() {
        return oxid.toString();
    }
}
