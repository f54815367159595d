package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

/**
 * Stand-in for the host platform: what has an identifier.
 */
public interface IOxIdentifiable {

    Oxid getOxid();
}
