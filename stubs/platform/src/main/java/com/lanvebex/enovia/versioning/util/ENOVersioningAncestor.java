package com.lanvebex.enovia.versioning.util;

/**
 * Stand-in for the host platform: an ancestor in a version graph.
 */
public class ENOVersioningAncestor {

    private final String ancestorPhyId;

    public ENOVersioningAncestor(String ancestorPhyId) {
        this.ancestorPhyId = ancestorPhyId;
    }

    public String getAncestorPhyId() {
        return ancestorPhyId;
    }
}
