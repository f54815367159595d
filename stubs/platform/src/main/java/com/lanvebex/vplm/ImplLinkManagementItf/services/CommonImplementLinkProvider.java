package com.lanvebex.vplm.ImplLinkManagementItf.services;

import java.util.ArrayList;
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
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: implement-link authoring and navigation, on the kernel store, where
 * the modeler keeps them (see {@link Plm}): a link is a PLM connection, a business object of type
 * {@code RFLPLMImplementConnection} (or a subtype), owned by the implementing reference through
 * {@value Plm#OWNER}. Its semantic relations (SemanticRelation paths) point at what it joins: role
 * {@code Implemented} at the implemented reference (a scope link) or path of instances (an implement
 * link); an implement link also has role {@code Implementing}, the implementing path of instances, and
 * joins the paths' root references, which need a scope link. A scope link's implementing side is its owner.
 */
public class CommonImplementLinkProvider {

    static final String IMPLEMENT = "RFLPLMImplementConnection";
    static final String SEMANTIC_RELATION = "SemanticRelation";
    static final String IMPLEMENTING = "Implementing";
    static final String IMPLEMENTED = "Implemented";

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
            return k.isKindOf(k.types, type, IMPLEMENT);
        }

        boolean isLink(Kernel.Item it) {
            return it instanceof Kernel.Bus && isLinkClass(it.type);
        }

        /** The links of the class, in store order. */
        List<Kernel.Bus> links(IPLMDictionaryPublicClassItf linkClass) {
            List<Kernel.Bus> res = new ArrayList<>();
            if (linkClass == null) return res;
            for (Kernel.Bus b : k.objects.values()) if (isLink(b) && k.isKindOf(k.types, b.type, linkClass.getName())) res.add(b);
            return res;
        }

        /** The elements of the link's semantic relation of that role; null when it has none. */
        List<Kernel.Item> path(Kernel.Bus link, String role) {
            for (Kernel.ElementPath p : link.paths) if (p.type.equals(SEMANTIC_RELATION) && p.role.equals(role)) return p.elements;
            return null;
        }

        boolean isScope(Kernel.Bus link) {
            return path(link, IMPLEMENTING) == null;
        }

        /** What a link points at on one side: the path of that role; for a scope link's implementing side, its owner. */
        List<Kernel.Item> side(Kernel.Bus link, boolean implementing) {
            List<Kernel.Item> res = path(link, implementing ? IMPLEMENTING : IMPLEMENTED);
            Kernel.Bus owner = Plm.owner(link);
            if (res == null && implementing && owner != null) res = Collections.singletonList(owner);
            return res == null ? Collections.emptyList() : res;
        }

        Kernel.Item item(INavBus bus) throws CommonWebException {
            if (bus instanceof NavBusObject) return ((NavBusObject) bus).item();
            if (bus instanceof NavBusConnection) return ((NavBusConnection) bus).rel();
            throw new CommonWebException(400, "Not a navigable object: " + bus);
        }

        Kernel.Bus link(INavBusObject bus) throws CommonWebException {
            Kernel.Item it = item(bus);
            if (!isLink(it)) throw new CommonWebException(400, it.physicalId + " is not an implement connection");
            return (Kernel.Bus) it;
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
            for (Kernel.Bus b : k.objects.values()) {
                if (isLink(b) && isScope(b) && side(b, true).equals(List.of(from)) && side(b, false).equals(List.of(to))) return true;
            }
            return false;
        }

        /** A new link of the class, owned by the implementing reference; a scope link has no implementing path. */
        Kernel.Bus newLink(Context ctx, IPLMDictionaryPublicClassItf linkClass, Kernel.Bus owner,
                List<? extends Kernel.Item> implementing, List<? extends Kernel.Item> implemented) throws matrix.util.MatrixException {
            Kernel.Bus link = k.createBus(ctx.getUser(), linkClass.getName(), Kernel.newPhysicalId(), "A", null);
            k.connect(ctx.getUser(), Plm.OWNER, owner, link);
            if (implementing != null) k.addPath(link, SEMANTIC_RELATION, IMPLEMENTING, new ArrayList<>(implementing));
            k.addPath(link, SEMANTIC_RELATION, IMPLEMENTED, new ArrayList<>(implemented));
            return link;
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
                Kernel.Bus link = newLink(ctx, linkClass, (Kernel.Bus) from, null, List.of(to));
                return new ScopeLinkOutputInfo(ScopeLinkOutputInfo.errorStatus.ok, new NavBusObject(link), null);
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
                        Kernel.Bus link = newLink(ctx, linkClass, from.get(0).from, from, to);
                        res.add(new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.succeeded, new NavBusObject(link), null));
                    }
                }
            }
            return res;
        }

        @Override
        public LinkOutputAndErrorInfo deleteImplementConnection(Context ctx, INavBusObject link) throws CommonWebException {
            synchronized (k) {
                Kernel.Item it = item(link);
                if (!isLink(it)) return new LinkOutputAndErrorInfo(LinkOutputAndErrorInfo.status.failed, null, null);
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
                    for (Kernel.Bus b : links(linkClass)) if (Plm.owner(b) == it) found.add(new NavBusObject(b));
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
                    for (Kernel.Bus b : links(linkClass)) {
                        if (isScope(b) && side(b, implementing).equals(List.of(it))) found.add(new NavBusObject(b));
                    }
                    res.add(found);
                }
            }
            return res;
        }

        @Override
        public List<INavBusObject> getImplLinksFromPathOfInstancesImplementing(Context ctx, IPLMDictionaryPublicClassItf linkClass,
                List<INavBusConnection> path) {
            return pathLinks(linkClass, Collections.singletonList(path), true).get(0);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplementing(Context ctx,
                IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths) {
            return pathLinks(linkClass, paths, true);
        }

        @Override
        public List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplemented(Context ctx,
                IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths) {
            return pathLinks(linkClass, paths, false);
        }

        List<List<INavBusObject>> pathLinks(IPLMDictionaryPublicClassItf linkClass, List<List<INavBusConnection>> paths, boolean implementing) {
            List<List<INavBusObject>> res = new ArrayList<>();
            synchronized (k) {
                for (List<INavBusConnection> path : paths) {
                    List<INavBusObject> found = new ArrayList<>();
                    if (path != null && !path.isEmpty()) {
                        List<String> ids = ids(path);
                        for (Kernel.Bus b : links(linkClass)) {
                            List<String> pids = new ArrayList<>();
                            for (Kernel.Item e : side(b, implementing)) pids.add(e.physicalId);
                            if (pids.equals(ids)) found.add(new NavBusObject(b));
                        }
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

        /** Per link, what it points at on that side (null for an object or instance gone). */
        List<LinkRelationInformation> sides(List<INavBusObject> links, boolean implementing) throws CommonWebException {
            List<LinkRelationInformation> res = new ArrayList<>();
            synchronized (k) {
                for (INavBusObject bus : links) {
                    List<INavBus> pointed = new ArrayList<>();
                    for (Kernel.Item it : side(link(bus), implementing)) {
                        if (k.item(it.physicalId) != it) pointed.add(null);
                        else pointed.add(it instanceof Kernel.Rel ? new NavBusConnection((Kernel.Rel) it) : new NavBusObject(it));
                    }
                    res.add(new LinkRelationInformation(Collections.singletonList(pointed)));
                }
            }
            return res;
        }
    }
}
