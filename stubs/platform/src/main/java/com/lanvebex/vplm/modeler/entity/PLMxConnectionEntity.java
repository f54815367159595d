package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

import hoststub.Plm;

/**
 * Stand-in for the host platform: a PLM connection entity: its owner reference and its semantic
 * relations (the SemanticRelation paths the connection owns in the kernel).
 */
public class PLMxConnectionEntity extends PLMxEntityDef {

    private final String owner;

    public PLMxConnectionEntity(String plmId, String plmType, Hashtable attributes, String owner) {
        super(plmId, plmType, attributes);
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public PLMxSemanticRelation[] getRelations() {
        return Plm.relations(getPLMIdentifier());
    }
}
