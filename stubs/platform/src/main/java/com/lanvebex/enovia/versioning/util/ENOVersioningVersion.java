package com.lanvebex.enovia.versioning.util;

import java.util.List;

/**
 * Stand-in for the host platform: a version in a version graph, with its ancestors nearest first.
 */
public class ENOVersioningVersion {

    private final String physicalId;
    private final List<ENOVersioningAncestor> primary;
    private final List<ENOVersioningAncestor> secondary;

    public ENOVersioningVersion(String physicalId, List<ENOVersioningAncestor> primary, List<ENOVersioningAncestor> secondary) {
        this.physicalId = physicalId;
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public List<ENOVersioningAncestor> getPrimaryVersionGraph() {
        return primary;
    }

    /** Null: the stand-in's versions have one line of ancestors. */
    public List<ENOVersioningAncestor> getSecondaryVersionGraph() {
        return secondary;
    }
}
