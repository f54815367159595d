package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

/**
 * Stand-in for the host platform: makes navigable objects and connections.
 */
public interface INavBusProvider {

    INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException;

    INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException;
}
