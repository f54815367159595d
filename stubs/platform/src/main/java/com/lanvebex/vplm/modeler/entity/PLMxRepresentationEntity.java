package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

import hoststub.Plm;

/**
 * Stand-in for the host platform: a representation entity; its semantic relations are the
 * SemanticRelation paths the representation owns in the kernel.
 */
public class PLMxRepresentationEntity extends PLMxEntityDef {

    public PLMxRepresentationEntity(String plmId, String plmType, Hashtable attributes) {
        super(plmId, plmType, attributes);
    }

    public PLMxSemanticRelation[] getRelations() {
        return Plm.relations(getPLMIdentifier());
    }
}
