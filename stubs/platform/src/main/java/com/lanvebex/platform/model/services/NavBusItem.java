package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: what the navigable objects and connections share: the kernel item
 * they name by its Oxid, and the filter their children pass; equal when they name the same item.
 */
abstract class NavBusItem implements IOxIdentifiable {

    private final Oxid oxid;
    final NavigationServicesProvider.ChildFilter filter;

    NavBusItem(Kernel.Item item, NavigationServicesProvider.ChildFilter filter) {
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

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NavBusItem) o).oxid.equals(oxid);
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
