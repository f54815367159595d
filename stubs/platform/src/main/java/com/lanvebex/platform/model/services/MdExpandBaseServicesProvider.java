package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: expands a navigable object with a profile; the tree root's children
 * (and theirs) are the instances the profile keeps.
 */
public class MdExpandBaseServicesProvider {

    public static MdExpandBaseServices getMdExpandBaseServices() {
        return new MdExpandBaseServices();
    }

    /** The expand services. */
    public static class MdExpandBaseServices {

        public ExpandResult expand(Context ctx, INavBusObject root, IExpandProfile profile) throws CommonWebException {
            Kernel.Item it = Kernel.get().item(((IOxIdentifiable) root).getOxid().getPhysicalid());
            if (!(it instanceof Kernel.Bus)) throw new CommonWebException(404, "No object to expand");
            NavigationServicesProvider.ChildFilter filter = profile instanceof NavigationServicesProvider.ChildFilter
                    ? (NavigationServicesProvider.ChildFilter) profile : null;
            return new ExpandResult(new NavBusObject(it, filter));
        }
    }

    /** The result of an expand. */
    public static class ExpandResult {
        private final INavBusObject root;

        ExpandResult(INavBusObject root) {
            this.root = root;
        }

        public INavBusObject getTreeRoot() {
            return root;
        }
    }
}
