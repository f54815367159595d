package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

/**
 * Stand-in for the host platform: a navigable item that knows its {@link Oxid}.
 */
public interface IOxIdentifiable {

    Oxid getOxid();
}
