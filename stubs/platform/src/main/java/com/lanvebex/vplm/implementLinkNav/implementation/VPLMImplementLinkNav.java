package com.lanvebex.vplm.implementLinkNav.implementation;

import com.lanvebex.vplm.implementLinkNav.interfaces.IVPLMImplementLinkNav;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import hoststub.Plm;

/**
 * Stand-in for the host platform: the implement link navigation modeler
 * ("com.lanvebex.vplm.implementLinkNav.implementation.VPLMImplementLinkNav"): the implement connections
 * (RFLPLMImplementConnection) a reference owns.
 */
public class VPLMImplementLinkNav implements IVPLMImplementLinkNav, IPLMCoreAbstractModeler {

    public VPLMImplementLinkNav(PLMCoreModelerSession session) {
    }

    @Override
    public String getModelerName() {
        return getClass().getName();
    }

    @Override
    public PLMxConnectionEntity[] getILConnectionsFromReference(PLMxReferenceEntity reference) {
        return Plm.connectionEntities(reference.getPLMIdentifier(), "RFLPLMImplementConnection");
    }
}
