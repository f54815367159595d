package com.lanvebex.enovia.versioning.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanvebex.enovia.versioning.interfaces.IRequestGraphVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the versioning services, on the kernel store. The versions of an
 * object are the objects of its type and name, oldest first; each version's ancestors are the older ones.
 */
public class VersioningFactory {

    private static final class Request implements IRequestGraphVersion {
        final String physicalId;
        final List<ENOVersioningVersion> graph = new ArrayList<>();

        Request(String physicalId) {
            this.physicalId = physicalId;
        }

        @Override
        public String getPhysicalId() {
            return physicalId;
        }

        @Override
        public List<ENOVersioningVersion> getGraph() {
            return graph;
        }
    }

    private static final IVersioningServices SERVICES = new IVersioningServices() {

        @Override
        public IRequestGraphVersion newRequestGraphVersion(String physicalId) {
            return new Request(physicalId);
        }

        @Override
        public void getGraphs(Context ctx, ENOVersioningOptions options, Map<String, IRequestGraphVersion> requests)
                throws ENOVersioningException {
            Kernel k = Kernel.get();
            synchronized (k) {
                for (IRequestGraphVersion r : requests.values()) {
                    Kernel.Item it = k.item(r.getPhysicalId());
                    if (!(it instanceof Kernel.Bus)) throw new ENOVersioningException("No object has the physical id " + r.getPhysicalId());
                    List<ENOVersioningAncestor> ancestors = new ArrayList<>();
                    for (Kernel.Bus v : k.versions((Kernel.Bus) it)) {
                        r.getGraph().add(new ENOVersioningVersion(v.physicalId, new ArrayList<>(ancestors), null));
                        ancestors.add(0, new ENOVersioningAncestor(v.physicalId));
                    }
                }
            }
        }
    };

    public static IVersioningServices getVersioningServices() throws ENOVersioningException {
        return SERVICES;
    }
}
