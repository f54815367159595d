package com.lanvebex.vplm.logicalAuthoring.interfaces;

import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPoint;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMRepresentationTemplate;

/**
 * Stand-in for the host platform: logical authoring.
 */
public interface IVPLMLogicalAuthoring {

    PLMxReferenceEntity createLogicalSystem(IPLMReferenceTemplate template) throws PLMxModelerException;

    PLMxReferenceEntity createLogicalService(IPLMReferenceTemplate template) throws PLMxModelerException;

    PLMxReferenceEntity createLogicalType(IPLMReferenceTemplate template) throws PLMxModelerException;

    PLMxRefInstanceEntity instantiateLogicalSystem(PLMxReferenceEntity parent, PLMxReferenceEntity child, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxRefInstanceEntity exposeLogicalService(PLMxReferenceEntity parent, PLMxReferenceEntity service, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxRefInstanceEntity exposeLogicalType(PLMxReferenceEntity parent, PLMxReferenceEntity type, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxConnectionEntity createLogicalConnection(PLMxEntityDef from, ILogicalConnectionPoint fromPoint, PLMxEntityDef to,
            ILogicalConnectionPoint toPoint, IPLMConnectionTemplate template) throws PLMxModelerException;

    PLMxRepresentationEntity createCoupledLogicalRepresentationWithExternalContent(PLMxReferenceEntity reference,
            IPLMRepresentationTemplate template) throws PLMxModelerException;

    void deleteReference(PLMxReferenceEntity reference) throws PLMxModelerException;

    void deleteInstance(PLMxRefInstanceEntity instance) throws PLMxModelerException;

    void deleteConnection(PLMxConnectionEntity connection) throws PLMxModelerException;
}
