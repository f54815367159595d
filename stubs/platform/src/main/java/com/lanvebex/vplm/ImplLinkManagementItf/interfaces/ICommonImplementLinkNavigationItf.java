package com.lanvebex.vplm.ImplLinkManagementItf.interfaces;

import java.util.List;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: implement-link navigation. Links are of the given class or its
 * subclasses; "from reference" finds the scope links at that reference, "from path" the implement links
 * on exactly that path of instances.
 */
public interface ICommonImplementLinkNavigationItf {

    /** Every link (scope and implement) aggregated under each reference. */
    List<List<INavBusObject>> getAllAggregatedImplLinkConnections(Context ctx, List<INavBusObject> references,
            IPLMDictionaryPublicClassItf linkClass) throws CommonWebException, MatrixException;

    List<INavBusObject> getImplLinksFromImplementingReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            INavBusObject reference) throws CommonWebException, MatrixException;

    List<List<INavBusObject>> getImplLinksFromImplementingReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<INavBusObject> references) throws CommonWebException, MatrixException;

    List<List<INavBusObject>> getImplLinksFromImplementedReference(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<INavBusObject> references) throws CommonWebException, MatrixException;

    List<INavBusObject> getImplLinksFromPathOfInstancesImplementing(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<INavBusConnection> path) throws CommonWebException, MatrixException;

    List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplementing(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<List<INavBusConnection>> paths) throws CommonWebException, MatrixException;

    List<List<INavBusObject>> getImplLinksFromPathsOfInstancesImplemented(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<List<INavBusConnection>> paths) throws CommonWebException, MatrixException;

    /** The implemented side of each link: its path of instances, or its reference for a scope link. */
    List<LinkRelationInformation> getImplementedFromListOfLinks(Context ctx, List<INavBusObject> links, boolean[] status)
            throws CommonWebException, MatrixException;

    /** The implementing side of each link: its path of instances, or its reference for a scope link. */
    List<LinkRelationInformation> getImplementingFromListOfLinks(Context ctx, List<INavBusObject> links, boolean[] status)
            throws CommonWebException, MatrixException;
}
