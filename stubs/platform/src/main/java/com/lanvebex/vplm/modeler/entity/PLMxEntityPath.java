package com.lanvebex.vplm.modeler.entity;

/**
 * Stand-in for the host platform: the path of a semantic relation, as entities or as PLM ids.
 */
public class PLMxEntityPath {

    private final PLMxEntityDef[] path;

    public PLMxEntityPath(PLMxEntityDef[] path) {
        this.path = path;
    }

    public PLMxEntityDef[] getFullPath() {
        return path;
    }

    public String[] getFullPathIDs() {
        String[] res = new String[path.length];
        for (int i = 0; i < path.length; i++) res[i] = path[i].getPLMIdentifier();
        return res;
    }
}
