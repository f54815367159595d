package com.lanvebex.vplm.ImplLinkManagementItf.interfaces;

import java.util.List;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.links.LinkOutputAndErrorInfo;
import com.lanvebex.platform.model.services.links.ScopeLinkOutputInfo;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: implement-link authoring. A scope link joins two references; an
 * implement link joins a path of instances (implementing) to another (implemented), under a scope link
 * between the paths' root references.
 */
public interface ICommonImplementLinkAuthoringItf {

    ScopeLinkOutputInfo createScopeLink(Context ctx, IPLMDictionaryPublicClassItf linkClass, INavBusObject implementing,
            INavBusObject implemented, boolean unused) throws CommonWebException, MatrixException;

    List<ScopeLinkOutputInfo> createScopeLinks(Context ctx, IPLMDictionaryPublicClassItf linkClass, List<INavBusObject> implementing,
            List<INavBusObject> implemented, List<INavBusObject> fromConnections, boolean unused1, boolean unused2)
            throws CommonWebException, MatrixException;

    /** One result per pair of paths, index-aligned with them. */
    List<LinkOutputAndErrorInfo> createImplementLinks(Context ctx, IPLMDictionaryPublicClassItf linkClass,
            List<List<INavBusConnection>> implementing, List<List<INavBusConnection>> implemented)
            throws CommonWebException, MatrixException;

    LinkOutputAndErrorInfo deleteImplementConnection(Context ctx, INavBusObject link) throws CommonWebException, MatrixException;
}
