package com.lanvebex.vplm.logicalAuthoring.interfaces;

import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPoint;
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
 * Stand-in for the host platform: gives logical authoring and attributes management, which write to
 * the kernel store (see hoststub.PlmAuthoring).
 */
public class VPLMLogicalAuthoringProvider {

    private final PLMCoreModelerSession session;

    public VPLMLogicalAuthoringProvider(PLMCoreModelerSession session) {
        this.session = session;
    }

    public IVPLMLogicalAuthoring getAutoringServices() {
        return new LogicalAuthoring(session);
    }

    public IVPLMAttributesManagement getAttributesManagementServices() {
        return PlmAuthoring::update;
    }

    /** Logical authoring on the kernel store. */
    public static final class LogicalAuthoring extends PlmAuthoring.Modeler implements IVPLMLogicalAuthoring {

        LogicalAuthoring(PLMCoreModelerSession session) {
            super(session);
        }

        @Override
        public PLMxReferenceEntity createLogicalSystem(IPLMReferenceTemplate template) throws PLMxModelerException {
            return reference(template);
        }

        @Override
        public PLMxReferenceEntity createLogicalService(IPLMReferenceTemplate template) throws PLMxModelerException {
            return reference(template);
        }

        @Override
        public PLMxReferenceEntity createLogicalType(IPLMReferenceTemplate template) throws PLMxModelerException {
            return reference(template);
        }

        @Override
        public PLMxRefInstanceEntity instantiateLogicalSystem(PLMxReferenceEntity parent, PLMxReferenceEntity child, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, child, template);
        }

        @Override
        public PLMxRefInstanceEntity exposeLogicalService(PLMxReferenceEntity parent, PLMxReferenceEntity service, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, service, template);
        }

        @Override
        public PLMxRefInstanceEntity exposeLogicalType(PLMxReferenceEntity parent, PLMxReferenceEntity type, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            return instance(parent, type, template);
        }

        @Override
        public PLMxConnectionEntity createLogicalConnection(PLMxEntityDef from, ILogicalConnectionPoint fromPoint, PLMxEntityDef to,
                ILogicalConnectionPoint toPoint, IPLMConnectionTemplate template) throws PLMxModelerException {
            return connection(from, fromPoint.getPath(), to, toPoint.getPath(), template);
        }

        @Override
        public PLMxRepresentationEntity createCoupledLogicalRepresentationWithExternalContent(PLMxReferenceEntity reference,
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
