package com.lanvebex.platform.model.itf.nav;

import java.util.List;

import com.lanvebex.platform.model.CommonWebException;

/**
 * Stand-in for the host platform: a navigable business object (or implement connection).
 */
public interface INavBusObject extends INavBus {

    List<INavBusConnection> listChildren() throws CommonWebException;
}
