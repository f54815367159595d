package com.lanvebex.vplm.functionalAuthoring.interfaces;

import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPoint;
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
 * Stand-in for the host platform: functional authoring.
 */
public interface IVPLMFunctionalAuthoring {

    PLMxReferenceEntity createFunctionalSystem(IPLMReferenceTemplate template) throws PLMxModelerException;

    PLMxReferenceEntity createFlow(IPLMReferenceTemplate template) throws PLMxModelerException;

    PLMxRefInstanceEntity instantiateFunctionalSystem(PLMxReferenceEntity parent, PLMxReferenceEntity child, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxRefInstanceEntity exposeFlow(PLMxReferenceEntity parent, PLMxReferenceEntity flow, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxRefInstanceEntity addSubFlow(PLMxReferenceEntity parent, PLMxReferenceEntity flow, IPLMRefInstanceTemplate template)
            throws PLMxModelerException;

    PLMxConnectionEntity createFunctionalConnection(PLMxEntityDef from, IFunctionalConnectionPoint fromPoint, PLMxEntityDef to,
            IFunctionalConnectionPoint toPoint, IPLMConnectionTemplate template) throws PLMxModelerException;

    PLMxRepresentationEntity createCoupledFunctionalRepresentationWithExternalContent(PLMxReferenceEntity reference,
            IPLMRepresentationTemplate template) throws PLMxModelerException;

    void deleteReference(PLMxReferenceEntity reference) throws PLMxModelerException;

    void deleteInstance(PLMxRefInstanceEntity instance) throws PLMxModelerException;

    void deleteConnection(PLMxConnectionEntity connection) throws PLMxModelerException;
}
