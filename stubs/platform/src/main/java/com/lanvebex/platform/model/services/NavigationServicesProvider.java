package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: navigation of the kernel's PLM structure. The children of an object
 * are its PLM instances; an expand profile (see FLServicesProvider) narrows them by relationship,
 * reference type and configuration filter.
 */
public class NavigationServicesProvider {

    public static INavBusProvider getNavBusProvider() throws CommonWebException {
        return new INavBusProvider() {
            @Override
            public INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException {
                Kernel.Item it = Kernel.get().item(oxid.getPhysicalid());
                if (!(it instanceof Kernel.Bus)) throw new CommonWebException("No object " + oxid.getPhysicalid(), 404);
                return new NavBusObject((Kernel.Bus) it, null);
            }

            @Override
            public INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException {
                Kernel.Item it = Kernel.get().item(oxid.getPhysicalid());
                if (!(it instanceof Kernel.Rel)) throw new CommonWebException("No connection " + oxid.getPhysicalid(), 404);
                return new NavBusConnection((Kernel.Rel) it, null);
            }
        };
    }

    /** Which children an expand keeps. */
    public interface ChildFilter {
        boolean keeps(Kernel.Rel instance);
    }

    /** A navigable object of the kernel. */
    public static final class NavBusObject implements INavBusObject, IOxIdentifiable {
        private final Kernel.Bus bus;
        private final ChildFilter filter;

        public NavBusObject(Kernel.Bus bus, ChildFilter filter) {
            this.bus = bus;
            this.filter = filter;
        }

        @Override
        public Oxid getOxid() {
            return new Oxid(bus.physicalId);
        }

        @Override
        public List<INavBusConnection> listChildren() {
            List<INavBusConnection> res = new ArrayList<>();
            synchronized (Kernel.get()) {
                for (Kernel.Rel r : Plm.instances(bus)) if (filter == null || filter.keeps(r)) res.add(new NavBusConnection(r, filter));
            }
            return res;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NavBusObject && ((NavBusObject) o).bus == bus;
        }

        @Override
        public int hashCode() {
            return bus.physicalId.hashCode();
        }
    }

    /** A navigable connection of the kernel. */
    public static final class NavBusConnection implements INavBusConnection, IOxIdentifiable {
        private final Kernel.Rel rel;
        private final ChildFilter filter;

        public NavBusConnection(Kernel.Rel rel, ChildFilter filter) {
            this.rel = rel;
            this.filter = filter;
        }

        @Override
        public Oxid getOxid() {
            return new Oxid(rel.physicalId);
        }

        @Override
        public INavBusObject getFrom() {
            return new NavBusObject(rel.from, filter);
        }

        @Override
        public INavBusObject getTo() {
            return new NavBusObject(rel.to, filter);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NavBusConnection && ((NavBusConnection) o).rel == rel;
        }

        @Override
        public int hashCode() {
            return rel.physicalId.hashCode();
        }
    }
}
