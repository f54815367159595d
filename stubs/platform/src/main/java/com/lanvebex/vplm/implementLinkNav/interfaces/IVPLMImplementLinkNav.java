package com.lanvebex.vplm.implementLinkNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: navigation of implement links.
 */
public interface IVPLMImplementLinkNav {

    PLMxConnectionEntity[] getILConnectionsFromReference(PLMxReferenceEntity reference) throws PLMxModelerException;
}
