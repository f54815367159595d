package com.lanvebex.platform.model.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.matrixone.apps.domain.DomainRelationship;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the navigation services, on the kernel store.
 */
public class NavigationServicesProvider {

    private static final INavBusProvider PROVIDER = new INavBusProvider() {

        @Override
        public INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException {
            return new NavBusObject(NavBusObject.item(oxid));
        }

        @Override
        public INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException {
            return connection(NavBusObject.item(oxid));
        }

        @Override
        public INavBusConnection createNavBusConnection(Context ctx, DomainRelationship rel) throws CommonWebException {
            Kernel.Item it = Kernel.get().item(rel.getId());
            if (it == null) throw new CommonWebException(404, "Connection '" + rel.getId() + "' does not exist");
            return connection(it);
        }

        @Override
        public Map<Oxid, INavBusConnection> createNavBusConnections(Context ctx, List<Oxid> oxids) throws CommonWebException {
            Map<Oxid, INavBusConnection> res = new LinkedHashMap<>();
            for (Oxid oxid : oxids) res.put(oxid, createNavBusConnection(ctx, oxid));
            return res;
        }

        private INavBusConnection connection(Kernel.Item it) throws CommonWebException {
            if (!(it instanceof Kernel.Rel)) throw new CommonWebException(400, it.physicalId + " is not a connection");
            return new NavBusConnection((Kernel.Rel) it);
        }
    };

    public static INavBusProvider getNavBusProvider() throws CommonWebException {
        return PROVIDER;
    }

    /** Which children an expand keeps. */
    public interface ChildFilter {
        boolean keeps(Kernel.Rel instance);
    }
}
