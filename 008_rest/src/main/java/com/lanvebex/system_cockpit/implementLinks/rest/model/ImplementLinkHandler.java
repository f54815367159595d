/*
 * Resolves physical ids into navigable objects and fills an ImplementLink with the objects it
 * implements and the objects implementing it. Lookup and navigation failures become
 * ImplementLinkServiceException with an HTTP-style code. The public getImplementConnection(String)
 * resolves the id through getNavBusFromPhysicalId and wraps the result in a new ImplementLink. The
 * void overload then queries linkNavigation in both directions and copies every non-null pointed
 * object into the link. The four service fields are obtained once per instance, and every call
 * also reads the context field.
 */
package com.lanvebex.system_cockpit.implementLinks.rest.model;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkNavigationItf;
import com.lanvebex.vplm.ImplLinkManagementItf.services.CommonImplementLinkProvider;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class ImplementLinkHandler {
    /** Dictionary instance */
    protected final IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();

    /** ID Service */
    protected final IOxidService idService = IdentificationServicesProvider.getOxidService();

    /** Navigation bus provider instance */
    protected final INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

    /** Implement link navigation object */
    protected final ICommonImplementLinkNavigationItf linkNavigation = CommonImplementLinkProvider
            .getCommonImplementLinkNavigationItf();

    /** Context */
    public Context context;

    /**
     *
     * @param ctx context
     * @throws Exception exception
     *
     */
    public ImplementLinkHandler(Context ctx) throws Exception {
        // Every dictionary, id and navigation call below passes this context, and since the field
        // is public it can be replaced between calls.
        this.context = ctx;
    }

    /**
     *
     * @param typeName Connection type name
     * @return IPLMDictionaryPublicClassItf
     * @throws MatrixException
     * @throws ImplementLinkServiceException
     */
    public IPLMDictionaryPublicClassItf getConnectionType(String typeName)
            throws MatrixException, ImplementLinkServiceException {
        // The type name is looked up in the dictionary first, so a lookup failure surfaces as
        // MatrixException rather than the 400 below.
        IPLMDictionaryPublicClassItf clz = dico.getClass(context, typeName);
        // Only classes that the dictionary reports as a kind of DEFAULT_CONNECTION_TYPE are
        // accepted; anything else is rejected as a bad request with code 400.
        if (!clz.isKindOf(context, ImplementLink.DEFAULT_CONNECTION_TYPE)) {
            throw new ImplementLinkServiceException(400, "Invalid connection type");
        }
        return clz;
    }

    /**
     * @param id physical id
     * @return navigable business object
     * @throws ImplementLinkServiceException
     */
    protected INavBusObject getNavBusFromPhysicalId(String id) throws ImplementLinkServiceException {
        // Both resolving the physical id to an Oxid and building the navigable object from it are
        // covered, so a failure in either step is reported as 404.
        try {
            Oxid oxId = idService.getOxidFromPid(context, id);
            return navBusProvider.createNavBusObject(context, oxId);
        } catch (Exception e) {
            String msg = e.getMessage();
            // Messages starting with either of the two known prefixes are replaced by "<id> not
            // found!"; any other message, including null, is passed through unchanged.
            if (msg != null && (msg.startsWith("An internal server")
                    || msg.startsWith("The input Working Form Oxid to create the Navigable Object"))) {
                throw new ImplementLinkServiceException(404, id + " not found!");
            } else {
                throw new ImplementLinkServiceException(404, msg);
            }
        }
    }

    /**
     * @param physicalId physical id
     * @return implement connection
     * @throws ImplementLinkServiceException
     */
    public ImplementLink getImplementConnection(String physicalId) throws ImplementLinkServiceException {
        return getImplementConnection(getNavBusFromPhysicalId(physicalId));
    }

    /**
     * @param busobj navigable business object
     * @return implement link
     * @throws ImplementLinkServiceException
     */
    protected ImplementLink getImplementConnection(INavBusObject busobj) throws ImplementLinkServiceException {
        ImplementLink ilnk = new ImplementLink(busobj);
        this.getImplementConnection(ilnk);
        return ilnk;
    }

    /**
     * @param ilnk implement link
     * @throws ImplementLinkServiceException
     */
    protected void getImplementConnection(ImplementLink ilnk) throws ImplementLinkServiceException {
        INavBusObject busobj = ilnk.navBusObj;
        // The same three-flag array is handed to both navigation calls, and its values are not
        // read afterwards in this method.
        boolean[] output = new boolean[] { false, false, false };
        List<LinkRelationInformation> implementedResult = null, implementingResult = null;
        try {
            implementedResult = this.linkNavigation.getImplementedFromListOfLinks(context, Collections.singletonList(busobj),
                    output);
            implementingResult = this.linkNavigation.getImplementingFromListOfLinks(context, Collections.singletonList(busobj),
                    output);
        } catch (Exception e) {
            // A failure in either direction aborts before anything is copied, so the link is left
            // without partial results from this call.
            throw new ImplementLinkServiceException(404, e.getMessage());
        }
        // Each result item holds lists of pointed objects, and every non-null entry becomes one
        // element of implemented in encounter order; duplicates are not filtered.
        implementedResult.forEach(item -> {
            item.getPointedObjects().forEach(pnavbusobjlist -> {
                for (INavBus pnavbusobj : pnavbusobjlist) {
                    if (pnavbusobj != null) {
                        ilnk.addImplemented(pnavbusobj);
                    }
                }
            });
        });
        // The implementing direction is copied the same way, and addImplementing recreates its
        // list if it was set to null.
        implementingResult.forEach(item -> {
            item.getPointedObjects().forEach(pnavbusobjlist -> {
                for (INavBus pnavbusobj : pnavbusobjlist) {
                    if (pnavbusobj != null) {
                        ilnk.addImplementing(pnavbusobj);
                    }
                }
            });
        });
    }

    /**
     * @param relIds liste des IDs physiques
     * @return la liste des INavBusConnection
     * @throws Exception
     */
    protected List<INavBusConnection> getNavBusConnectionFromRelId(List<String> relIds) throws Exception {
        // Each relationship id becomes a DomainRelationship and then a navigable connection, in
        // input order, and an empty list yields an empty result. Unlike the other methods,
        // failures propagate without being wrapped.
        List<INavBusConnection> navBusConnections = new ArrayList<INavBusConnection>();
        for (String relId : relIds) {
            DomainRelationship domainRel = new DomainRelationship(relId);
            navBusConnections.add(navBusProvider.createNavBusConnection(context, domainRel));
        }
        return navBusConnections;
    }
}
