package com.lanvebex.vplm.modeler.dmt.interfaces;

import java.util.List;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: documents attached to references.
 */
public interface IDMTOperations {

    PLMxEntityDef attachDocToReference(PLMxReferenceEntity reference, String documentId, boolean unused) throws PLMxModelerException;

    String[] convertM1ID2PLMID(List<String> ids) throws PLMxModelerException;

    int detachDocFromReference(PLMxReferenceEntity reference, String documentId) throws PLMxModelerException;
}
