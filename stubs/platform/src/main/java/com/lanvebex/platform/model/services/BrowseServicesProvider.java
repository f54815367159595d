package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IAttributesAccess;

/**
 * Stand-in for the host platform: the browse services (the code only holds the attribute access).
 */
public class BrowseServicesProvider {

    private static final IAttributesAccess ATTRIBUTES = new IAttributesAccess() {
    };

    public static IAttributesAccess getAttributesAccessServices() {
        return ATTRIBUTES;
    }
}
