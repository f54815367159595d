package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import hoststub.Kernel;
import hoststub.Plm;

/**
 * Stand-in for the host platform: an instance entity, pointing to its reference.
 */
public class PLMxRefInstanceEntity extends PLMxEntityDef {

    private final String refPlmId;

    public PLMxRefInstanceEntity(String plmId, String plmType, Hashtable attributes, String refPlmId) {
        super(plmId, plmType, attributes);
        this.refPlmId = refPlmId;
    }

    public String getRefPLMIdentifier() {
        return refPlmId;
    }

    public PLMxReferenceEntity getReference() throws PLMxModelerException {
        Kernel.Item ref = Plm.item(refPlmId);
        if (ref == null) throw new PLMxModelerException("Reference " + refPlmId + " does not exist", "getReference");
        return (PLMxReferenceEntity) Plm.entity(ref, false);
    }
}
