package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: a navigable business object (or implement connection) of the kernel;
 * equal when they name the same item.
 */
public class NavBusObject implements INavBusObject, IOxIdentifiable {

    private final Oxid oxid;

    public NavBusObject(Kernel.Item item) {
        this.oxid = new Oxid(item);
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
