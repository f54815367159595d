package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

/**
 * Stand-in for the host platform: a modeler entity (PLM id, type and attributes by short name).
 */
public class PLMxEntityDef {

    private final String plmId;
    private final String plmType;
    private final Hashtable attributes;

    public PLMxEntityDef(String plmId, String plmType, Hashtable attributes) {
        this.plmId = plmId;
        this.plmType = plmType;
        this.attributes = attributes;
    }

    public String getPLMIdentifier() {
        return plmId;
    }

    public String getPLMType() {
        return plmType;
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return plmId;
    }
}
