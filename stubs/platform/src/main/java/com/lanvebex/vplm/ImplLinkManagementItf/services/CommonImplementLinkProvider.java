package com.lanvebex.vplm.ImplLinkManagementItf.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.NavBusConnection;
import com.lanvebex.platform.model.services.NavBusObject;
import com.lanvebex.platform.model.services.links.LinkOutputAndErrorInfo;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;
import com.lanvebex.platform.model.services.links.ScopeLinkOutputInfo;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkAuthoringItf;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkNavigationItf;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: implement-link authoring and navigation, on the kernel store.
 * A link is a kernel connection of type {@code RFLPLMImplementConnection} (or a subtype) from the
 * implementing reference to the implemented one. A scope link has no paths; an implement link keeps
 * the physical ids of its two paths of instances in the attributes {@code Implementing Path} and
 * {@code Implemented Path} (comma separated) and joins the paths' root references, which need a scope link.
 */
public class CommonImplementLinkProvider {

    static final String IMPLEMENT = "RFLPLMImplementConnection";
    static final String IMPLEMENTING_PATH = "Implementing Path";
    static final String IMPLEMENTED_PATH = "Implemented Path";

    public static ICommonImplementLinkAuthoringItf getCommonImplementLinkAuthoringItf() {
        return SERVICE;
    }

    public static ICommonImplementLinkNavigationItf getCommonImplementLinkNavigationItf() {
        return SERVICE;
    }

    private static final Service SERVICE = new Service();

    private static final class Service implements ICommonImplementLinkAuthoringItf, ICommonImplementLinkNavigationItf {

        final Kernel k = Kernel.get();

        // ------------------------------------------------------------------ store

        boolean isLinkClass(String type) {
            return k.isKindOf(k.relations, type, IMPLEMENT);
        }

        boolean ofClass(Kernel.Rel r, IPLMDictionaryPublicClassItf linkClass) {
            return linkClass != null && isLinkClass(r.type) && k.isKindOf(k.relations, r.type, linkClass.getName());
        }

        List<String> path(Kernel.Rel link, String attribute) {
            String ids = link.attributes.getOrDefault(attribute, "");
            return ids.isEmpty() ? Collections.emptyList() : Arrays.asList(ids.split(","));
        }

        boolean isScope(Kernel.Rel link) {
            return path(link, IMPLEMENTING_PATH).isEmpty() && path(link, IMPLEMENTED_PATH).isEmpty();
        }

        /** The links of the class, in store order. */
        List<Kernel.Rel> links(IPLMDictionaryPublicClassItf linkClass) {
            List<Kernel.Rel> res = new ArrayList<>();
            for (Kernel.Rel r : k.connections.values()) if (ofClass(r, linkClass)) res.add(r);
            return res;
        }

        Kernel.Item item(INavBus bus) throws CommonWebException {
            if (bus instanceof NavBusObject) return ((NavBusObject) bus).item();
            if (bus instanceof NavBusConnection) return ((NavBusConnection) bus).rel();
            throw new CommonWebException(400, "Not a navigable object: " + bus);
        }

        Kernel.Rel link(INavBusObject bus) throws CommonWebException {
            Kernel.Item it = item(bus);
            if (!(it instanceof Kernel.Rel) || !isLinkClass(it.type)) {
                throw new CommonWebException(400, it.physicalId + " is not an implement connection");
            }
            return (Kernel.Rel) it;
        }

        /** The instances of a path, or null when it is empty, names something else, or breaks (an instance not under the previous one). */
        List<Kernel.Rel> instances(List<? extends INavBus> path) throws CommonWebException {
            if (path == null || path.isEmpty()) return null;
            List<Kernel.Rel> res = new ArrayList<>();
            for (INavBus bus : path) {
                if (!(bus instanceof NavBusConnection)) return null;
                Kernel.Rel r = ((NavBusConnection) bus).rel();
                if (!res.isEmpty() && res.get(res.size() - 1).to != r.from) return null;
                res.add(r);
            }
            return res;
        }

        List<String> ids(List<? extends INavBus> path) {
            List<String> res = new ArrayList<>();
            for (INavBus bus : path) res.add(bus instanceof NavBusConnection ? ((NavBusConnection) bus).getOxid().getPhysicalid() : null);
            return res;
        }

        boolean hasScope(Kernel.Bus from, Kernel.Bus to) {
            for (Kernel.Rel r : k.connections.values()) {
                if (isLinkClass(r.type) && r.from == from && r.to == to && isScope(r)) return true;
            }
            return false;
        }

        // ------------------------------------------------------------------ authoring

        @Override
        public ScopeLinkOutputInfo createScopeLink(Context ctx, IPLMDictionaryPublicClassItf linkClass, INavBusObject implementing,
                INavBusObject implemented, boolean unused) throws CommonWebException, matrix.util.MatrixException {
            synchronized (k) {
                Kernel.Item from = item(implementing);
                Kernel.Item to = item(implemented);
                if (linkClass == null || !isLinkClass(linkClass.getName()) || !(from instanceof Kernel.Bus) || !(to instanceof Kernel.Bus)) {
                    return new ScopeLinkOutputInfo(ScopeLinkOutputInfo.errorStatus.patternNOTAuthorized, null, null);
                }
                Kernel.Rel r = k.connect(ctx.getUser(), linkClass.getName(), (Kernel.Bus) from, (Kernel.Bus) to);
                return new ScopeLinkOutputInfo(ScopeLinkOutputInfo.errorStatus.ok, new NavBusObject(r), null);
            }
        }

        @Override
        public List<ScopeLinkOutputInfo> createScopeLinks(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<INavBusObject> implementing, List<INavBusObject> implemented, List<INavBusObject> fromConnections,
                boolean unused1, boolean unused2) throws CommonWebException, matrix.util.MatrixException {
            List<ScopeLinkOutputInfo> res = new ArrayList<>();
            for (int i = 0; i < implementing.size(); i++) {
                res.add(createScopeLink(ctx, linkClass, implementing.get(i), implemented.get(i), unused1));
            }
            return res;
        }

        @Override
        public List<LinkOutputAndErrorInfo> createImplementLinks(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<List<INavBusConnection>> implementing, List<List<INavBusConnection>> implemented)
                throws CommonWebException, matrix.util.MatrixException {
            List<LinkOutputAndErrorInfo> res = new ArrayList<>();
            synchronized (k) {
                for (int i = 0; i < implementing.size(); i++) {
                    List<Kernel.Rel> from = instances(implementing.get(i));
                    List<Kernel.Rel> to = instances(implemented.get(i));
                    if (linkClass == null || !isLinkClass(linkClass.getName())) {
                        res.add(new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.patternNOTAuthorized, null, null));
                    } else if (from == null || to == null) {
                        res.add(new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.ILPathInvalid, null, null));
                    } else if (!hasScope(from.get(0).from, to.get(0).from)) {
                        res.add(new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.noExistingScope, null, null));
                    } else {
                        Kernel.Rel r = k.connect(ctx.getUser(), linkClass.getName(), from.get(0).from, to.get(0).from);
                        r.attributes.put(IMPLEMENTING_PATH, String.join(",", ids(implementing.get(i))));
                        r.attributes.put(IMPLEMENTED_PATH, String.join(",", ids(implemented.get(i))));
                        res.add(new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.succeeded, new NavBusObject(r), null));
                    }
                }
            }
            return res;
        }

        @Override
        public LinkOutputAndErrorInfo deleteImplementConnection(Context ctx, INavBusObject link) throws CommonWebException {
            synchronized (k) {
                Kernel.Item it = item(link);
                if (!(it instanceof Kernel.Rel) || !isLinkClass(it.type)) {
                    return new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.failed, null, null);
                }
                k.delete(it);
                return new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.succeeded, null, null);
            }
        }

        // ------------------------------------------------------------------ navigation

        @Override
        public List<List<INavBusObject>> getAllAggregatedImplLinkConnections(Context ctx, List<INavBusObject> references,
                IPLMDictionaryPublicClassItf linkClass) throws CommonWebException {
            List<List<INavBusObject>> res = new ArrayList<>();
            synchronized (k) {
                for (INavBusObject ref : references) {
                    Kernel.Item it = item(ref);
                    List<INavBusObject> found = new ArrayList<>();
                    for (Kernel.Rel r : links(linkClass)) if (r.from == it) found.add(new NavBusObject(r));
                    res.add(found);
                }
            }
            return res;
        }

        @Override
        public List<INavBusObject> getImplLinksFromImplementingReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                INavBusObject reference) throws CommonWebException {
            return scopeLinks(linkClass, Collections.singletonList(reference), true).get(0);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromImplementingReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<INavBusObject> references) throws CommonWebException {
            return scopeLinks(linkClass, references, true);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromImplementedReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<INavBusObject> references) throws CommonWebException {
            return scopeLinks(linkClass, references, false);
        }

        List<List<INavBusObject>> scopeLinks(IPLMDictionaryPublicClassItf linkClass, List<INavBusObject> references, boolean implementing)
                throws CommonWebException {
            List<List<INavBusObject>> res = new ArrayList<>();
            synchronized (k) {
                for (INavBusObject ref : references) {
                    Kernel.Item it = item(ref);
                    List<INavBusObject> found = new ArrayList<>();
                    for (Kernel.Rel r : links(linkClass)) {
                        if (isScope(r) && (implementing ? r.from : r.to) == it) found.add(new NavBusObject(r));
                    }
                    res.add(found);
                }
            }
            return res;
        }

        @Override
        public List<INavBusObject> getImplLinksFromPathOfInstancesImplementing(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<INavBusConnection> path) {
            return pathLinks(linkClass, Collections.singletonList(path), IMPLEMENTING_PATH).get(0);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplementing(Context ctx,
                IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths) {
            return pathLinks(linkClass, paths, IMPLEMENTING_PATH);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplemented(Context ctx,
                IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths) {
            return pathLinks(linkClass, paths, IMPLEMENTED_PATH);
        }

        List<List<INavBusObject>> pathLinks(IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths, String side) {
            List<List<INavBusObject>> res = new ArrayList<>();
            synchronized (k) {
                for (List<INavBusConnection> path : paths) {
                    List<INavBusObject> found = new ArrayList<>();
                    if (path != null && !path.isEmpty()) {
                        List<String> ids = ids(path);
                        for (Kernel.Rel r : links(linkClass)) if (path(r, side).equals(ids)) found.add(new NavBusObject(r));
                    }
                    res.add(found);
                }
            }
            return res;
        }

        @Override
        public List<LinkRelationInformation> getImplementedFromListOfLinks(Context ctx, List<INavBusObject> links, boolean[] status)
                throws CommonWebException {
            return sides(links, false);
        }

        @Override
        public List<LinkRelationInformation> getImplementingFromListOfLinks(Context ctx, List<INavBusObject> links, boolean[] status)
                throws CommonWebException {
            return sides(links, true);
        }

        /** Per link, its path of instances on that side (null for an instance gone), or its reference. */
        List<LinkRelationInformation> sides(List<INavBusObject> links, boolean implementing) throws CommonWebException {
            List<LinkRelationInformation> res = new ArrayList<>();
            synchronized (k) {
                for (INavBusObject bus : links) {
                    Kernel.Rel r = link(bus);
                    List<INavBus> pointed = new ArrayList<>();
                    List<String> ids = path(r, implementing ? IMPLEMENTING_PATH : IMPLEMENTED_PATH);
                    if (ids.isEmpty()) pointed.add(new NavBusObject(implementing ? r.from : r.to));
                    for (String id : ids) {
                        Kernel.Item it = k.item(id);
                        pointed.add(it instanceof Kernel.Rel ? new NavBusConnection((Kernel.Rel) it) : null);
                    }
                    res.add(new LinkRelationInformation(Collections.singletonList(pointed)));
                }
            }
            return res;
        }
    }
}
