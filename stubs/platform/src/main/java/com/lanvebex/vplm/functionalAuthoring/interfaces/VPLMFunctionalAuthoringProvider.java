package com.lanvebex.vplm.functionalAuthoring.interfaces;

import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPoint;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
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
import com.lanvebex.vplm.modelerBaseAuthoring.interfaces.IVPLMAttributesManagement;

import hoststub.PlmAuthoring;

/**
 * Stand-in for the host platform: gives functional authoring and attributes management, which write
 * to the kernel store (see hoststub.PlmAuthoring).
 */
public class VPLMFunctionalAuthoringProvider {

    private final PLMCoreModelerSession session;

    public VPLMFunctionalAuthoringProvider(PLMCoreModelerSession session) {
        this.session = session;
    }

    public IVPLMFunctionalAuthoring getAutoringServices() {
        return new FunctionalAuthoring(session);
    }

    public IVPLMAttributesManagement getAttributesManagementServices() {
        return PlmAuthoring::update;
    }

    /** Functional authoring on the kernel store. */
    public static final class FunctionalAuthoring extends PlmAuthoring.Modeler implements IVPLMFunctionalAuthoring {

        FunctionalAuthoring(PLMCoreModelerSession session) {
            super(session);
        }

        @Override
        public PLMxReferenceEntity createFunctionalSystem(IPLMReferenceTemplate template) throws PLMxModelerException {
            return reference(template);
        }

        @Override
        public PLMxReferenceEntity createFlow(IPLMReferenceTemplate template) throws PLMxModelerException {
            return reference(template);
        }

        @Override
        public PLMxRefInstanceEntity instantiateFunctionalSystem(PLMxReferenceEntity parent, PLMxReferenceEntity child, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, child, template);
        }

        @Override
        public PLMxRefInstanceEntity exposeFlow(PLMxReferenceEntity parent, PLMxReferenceEntity flow, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, flow, template);
        }

        @Override
        public PLMxRefInstanceEntity addSubFlow(PLMxReferenceEntity parent, PLMxReferenceEntity flow, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, flow, template);
        }

        @Override
        public PLMxConnectionEntity createFunctionalConnection(PLMxEntityDef from, IFunctionalConnectionPoint fromPoint, PLMxEntityDef to,
                IFunctionalConnectionPoint toPoint, IPLMConnectionTemplate template) throws PLMxModelerException {
            return connection(from, fromPoint.getPath(), to, toPoint.getPath(), template);
        }

        @Override
        public PLMxRepresentationEntity createCoupledFunctionalRepresentationWithExternalContent(PLMxReferenceEntity reference,
                IPLMRepresentationTemplate template) throws PLMxModelerException {
            return representation(reference, template);
        }

        @Override
        public void deleteReference(PLMxReferenceEntity reference) throws PLMxModelerException {
            delete(reference);
        }

        @Override
        public void deleteInstance(PLMxRefInstanceEntity instance) throws PLMxModelerException {
            delete(instance);
        }

        @Override
        public void deleteConnection(PLMxConnectionEntity connection) throws PLMxModelerException {
            delete(connection);
        }
    }
}
