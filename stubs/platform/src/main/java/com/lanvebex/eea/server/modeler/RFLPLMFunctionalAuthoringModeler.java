package com.lanvebex.eea.server.modeler;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

/**
 * Stand-in for the host platform: the functional representation authoring modeler
 * ("com.lanvebex.eea.server.modeler.RFLPLMFunctionalAuthoringModeler"), which changes the semantic
 * relations of a representation the same way as {@link EEAAuthoringModeler}.
 */
public class RFLPLMFunctionalAuthoringModeler extends EEAAuthoringModeler {

    public RFLPLMFunctionalAuthoringModeler(PLMCoreModelerSession session) {
        super(session);
    }
}
