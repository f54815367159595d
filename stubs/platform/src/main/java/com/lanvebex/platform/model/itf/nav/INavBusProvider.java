package com.lanvebex.platform.model.itf.nav;

import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.matrixone.apps.domain.DomainRelationship;

import matrix.db.Context;

/**
 * Stand-in for the host platform: creates navigable objects and connections of the kernel.
 */
public interface INavBusProvider {

    INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException;

    INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException;

    INavBusConnection createNavBusConnection(Context ctx, DomainRelationship rel) throws CommonWebException;

    Map<Oxid, INavBusConnection> createNavBusConnections(Context ctx, List<Oxid> oxids) throws CommonWebException;
}
