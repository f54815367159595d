package com.lanvebex.vplm.logicalAuthoring.interfaces;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMAttributesManagement;

/**
 * Stand-in for the host platform: gives logical authoring. Authoring (the save commands) is not in
 * the platform stand-in yet.
 */
public class VPLMLogicalAuthoringProvider {

    public VPLMLogicalAuthoringProvider(PLMCoreModelerSession session) {
    }

    public IVPLMLogicalAuthoring getAutoringServices() throws PLMxModelerException {
        throw new PLMxModelerException("Logical authoring is not in the platform stand-in yet", "getAutoringServices");
    }

    public IVPLMAttributesManagement getAttributesManagementServices() throws PLMxModelerException {
        throw new PLMxModelerException("Attributes management is not in the platform stand-in yet", "getAttributesManagementServices");
    }
}
