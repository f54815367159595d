package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

import com.lanvebex.vplm.data.PLMxDBRefEntity;

/**
 * Stand-in for the host platform: a reference entity. Its instance arrays are null until loaded
 * (IPLMxCoreAccess.getChildrenInstances); its connections are found through the navigation services.
 */
public class PLMxReferenceEntity extends PLMxEntityDef implements PLMxDBRefEntity {

    private final PLMxRefInstanceEntity[] refInstances;
    private final PLMxRepInstanceEntity[] repInstances;

    public PLMxReferenceEntity(String plmId, String plmType, Hashtable attributes, PLMxRefInstanceEntity[] refInstances,
            PLMxRepInstanceEntity[] repInstances) {
        super(plmId, plmType, attributes);
        this.refInstances = refInstances;
        this.repInstances = repInstances;
    }

    public PLMxRefInstanceEntity[] getRefInstances() {
        return refInstances;
    }

    public PLMxRepInstanceEntity[] getRepInstances() {
        return repInstances;
    }

    public PLMxConnectionEntity[] getConnections() {
        return null;
    }
}
