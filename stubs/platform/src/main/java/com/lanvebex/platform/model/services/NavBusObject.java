package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import hoststub.Kernel;
import hoststub.Plm;

/**
 * Stand-in for the host platform: a navigable business object (or implement connection) of the kernel.
 */
public class NavBusObject extends NavBusItem implements INavBusObject {

    public NavBusObject(Kernel.Item item) {
        this(item, null);
    }

    /** An object whose children pass the filter (null: all its PLM instances). */
    public NavBusObject(Kernel.Item item, NavigationServicesProvider.ChildFilter filter) {
        super(item, filter);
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
}
