package com.lanvebex.vplm.modelerBaseAuthoring.interfaces;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: gives the template factory. Creating PLM entities (the save
 * commands) is not in the platform stand-in yet.
 */
public class VPLMTemplateFactoryProvider {

    public static IVPLMModelerBaseTemplateFactory getTemplateFactory() throws PLMxModelerException {
        throw new PLMxModelerException("Entity templates are not in the platform stand-in yet", "getTemplateFactory");
    }
}
