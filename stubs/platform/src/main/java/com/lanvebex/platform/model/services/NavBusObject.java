package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;
import hoststub.Plm;

/**
 * Stand-in for the host platform: a navigable business object (or implement connection) of the kernel;
 * equal when they name the same item.
 */
public class NavBusObject implements INavBusObject, IOxIdentifiable {

    private final Oxid oxid;
    private final NavigationServicesProvider.ChildFilter filter;

    public NavBusObject(Kernel.Item item) {
        this(item, null);
    }

    /** An object whose children pass the filter (null: all its PLM instances). */
    public NavBusObject(Kernel.Item item, NavigationServicesProvider.ChildFilter filter) {
        this.oxid = new Oxid(item);
        this.filter = filter;
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    /** The kernel item; fails when it no longer exists. */
    public Kernel.Item item() throws CommonWebException {
        return item(oxid);
    }

    static Kernel.Item item(Oxid oxid) throws CommonWebException {
        Kernel.Item it = Kernel.get().item(oxid.getPhysicalid());
        if (it == null) throw new CommonWebException(404, "The input Working Form Oxid to create the Navigable Object does not exist: " + oxid);
        return it;
    }

    /** The children are the object's PLM instances that the filter keeps. */
    @Override
    public List<INavBusConnection> listChildren() throws CommonWebException {
        List<INavBusConnection> res = new ArrayList<>();
        Kernel.Item it = item();
        if (!(it instanceof Kernel.Bus)) return res;
        synchronized (Kernel.get()) {
            for (Kernel.Rel r : Plm.instances((Kernel.Bus) it)) {
                if (filter == null || filter.keeps(r)) res.add(new NavBusConnection(r, filter));
            }
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NavBusObject && ((NavBusObject) o).oxid.equals(oxid);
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
