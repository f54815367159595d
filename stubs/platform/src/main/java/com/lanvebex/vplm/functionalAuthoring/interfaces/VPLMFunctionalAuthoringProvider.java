package com.lanvebex.vplm.functionalAuthoring.interfaces;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMAttributesManagement;

/**
 * Stand-in for the host platform: gives functional authoring. Authoring (the save commands) is not
 * in the platform stand-in yet.
 */
public class VPLMFunctionalAuthoringProvider {

    public VPLMFunctionalAuthoringProvider(PLMCoreModelerSession session) {
    }

    public IVPLMFunctionalAuthoring getAutoringServices() throws PLMxModelerException {
        throw new PLMxModelerException("Functional authoring is not in the platform stand-in yet", "getAutoringServices");
    }

    public IVPLMAttributesManagement getAttributesManagementServices() throws PLMxModelerException {
        throw new PLMxModelerException("Attributes management is not in the platform stand-in yet", "getAttributesManagementServices");
    }
}
