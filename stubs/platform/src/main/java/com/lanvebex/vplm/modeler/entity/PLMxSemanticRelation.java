package com.lanvebex.vplm.modeler.entity;

/**
 * Stand-in for the host platform: a semantic relation, the path of entities it points to.
 */
public class PLMxSemanticRelation {

    private final int idRel;
    private final String role;
    private final PLMxEntityDef[] path;

    public PLMxSemanticRelation(int idRel, String role, PLMxEntityDef[] path) {
        this.idRel = idRel;
        this.role = role;
        this.path = path;
    }

    public int getIdRel() {
        return idRel;
    }

    public String getRole() {
        return role;
    }

    public PLMxEntityDef[] getPath() {
        return path;
    }

    public PLMxEntityPath getEntityPath() {
        return new PLMxEntityPath(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PLMxSemanticRelation && ((PLMxSemanticRelation) o).idRel == idRel;
    }

    @Override
    public int hashCode() {
        return idRel;
    }
}
