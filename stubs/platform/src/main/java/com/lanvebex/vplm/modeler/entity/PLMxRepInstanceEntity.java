package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

/**
 * Stand-in for the host platform: a representation instance entity, pointing to its representation.
 */
public class PLMxRepInstanceEntity extends PLMxEntityDef {

    private final String repPlmId;

    public PLMxRepInstanceEntity(String plmId, String plmType, Hashtable attributes, String repPlmId) {
        super(plmId, plmType, attributes);
        this.repPlmId = repPlmId;
    }

    public String getRepPLMIdentifier() {
        return repPlmId;
    }
}
