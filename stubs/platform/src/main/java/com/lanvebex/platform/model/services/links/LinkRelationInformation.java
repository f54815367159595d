package com.lanvebex.platform.model.services.links;

import java.util.List;

import com.lanvebex.platform.model.itf.nav.INavBus;

/**
 * Stand-in for the host platform: one side of an implement link, as the paths it points to.
 */
public class LinkRelationInformation {

    private final List<List<INavBus>> pointedObjects;

    public LinkRelationInformation(List<List<INavBus>> pointedObjects) {
        this.pointedObjects = pointedObjects;
    }

    public List<List<INavBus>> getPointedObjects() {
        return pointedObjects;
    }
}
