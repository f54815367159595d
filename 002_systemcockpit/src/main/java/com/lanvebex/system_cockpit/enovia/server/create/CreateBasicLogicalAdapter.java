/*
 * Creates logical references, instances and connections in the PLM model through the logical
 * authoring services, working from Enovia wrapper objects. Each public create method returns its
 * input unchanged when the adapter has no session. Otherwise it builds an attribute table, adds
 * extension attributes through the adapter, and resolves a template from the adapter. For
 * references and instances, the protected overrides here pick the authoring call from the template
 * entity's kind or from the instance direction. createConnection does not call the authoring
 * services: it resolves the two path endpoints into connection points and passes them to the
 * adapter's post-saver.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMCreate;
import com.lanvebex.system_cockpit.enovia.server.TemplateTypeAssociation;
import com.lanvebex.vplm.logicalAuthoring.interfaces.IVPLMLogicalAuthoring;
import com.lanvebex.vplm.logicalAuthoring.interfaces.VPLMLogicalAuthoringProvider;
import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPoint;
import com.lanvebex.vplm.logicalNav.interfaces.ILogicalConnectionPointFactory;
import com.lanvebex.vplm.logicalNav.interfaces.VPLMLogicalNavigationProvider;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class CreateBasicLogicalAdapter extends CreateBasicFLAdatper implements IPLMCreate {

	@Override
	public EnoviaReference createReference(EnoviaReference xref, BasicSwitchAdapter adapter) throws Exception {
		// Without a session nothing is created, and xref comes back with its id as given.
		if (adapter.session == null)
			return xref;

		IPLMCoreAbstractModeler logicalAuthoring = createModeler(adapter);
		Hashtable attributes = new Hashtable();
		TemplateTypeAssociation templateTypeAssociation = adapter.getOrCreateTemplate(xref, null, null,
				adapter.getTemplateContextFromModeler(logicalAuthoring));
		// isSystem is true when the template's entity is of kind RFLVPMLogicalReference. It is
		// passed both to the attribute builder and to createReferenceEntity, so both see the same
		// decision.
		boolean isSystem = templateTypeAssociation.getEntity().isKindOf(adapter.getContext(), "RFLVPMLogicalReference");

		createReferenceAttibutes(xref, adapter, attributes, isSystem);

		// Add addition extensions
		Map mapExtensionAttributes = adapter.addExtensionAttributes(xref, attributes);
		// The template is read only after the attributes and extensions are gathered. A null
		// template stops the creation before any entity exists.
		IPLMReferenceTemplate templateRef = (IPLMReferenceTemplate) templateTypeAssociation.getTemplate();
		if (templateRef == null)
			throw new Exception("Creation failed");

		// The attributes are stored on the template before the entity is created from it.
		saveReferenceAttributes(attributes, templateRef);

		createAndRegisterReferenceEntity(xref, adapter, logicalAuthoring, templateTypeAssociation, isSystem, templateRef,
				mapExtensionAttributes);
		return xref;
	}

	@Override
	protected PLMxReferenceEntity createReferenceEntity(BasicSwitchAdapter adapter,
			IPLMCoreAbstractModeler logicalAuthoring, TemplateTypeAssociation templateTypeAssociation, boolean isSystem,
			IPLMReferenceTemplate templateRef) throws Exception {
		IVPLMLogicalAuthoring auth = (IVPLMLogicalAuthoring) logicalAuthoring;
		PLMxReferenceEntity entity = null;
		// The checks run in order: system kind wins over service kind, and any other kind becomes
		// a logical type. For example, an entity of kind RFLVPMServicesReference with isSystem
		// false goes to createLogicalService.
		boolean isService = templateTypeAssociation.getEntity().isKindOf(adapter.getContext(), "RFLVPMServicesReference");
		if (isSystem) {
			entity = auth.createLogicalSystem(templateRef);
		} else if (isService) {
			entity = auth.createLogicalService(templateRef);
		} else {
			entity = auth.createLogicalType(templateRef);
		}
		return entity;
	}

	/**
	 * Each call builds a fresh provider over the adapter's session. The result is cast to the core
	 * modeler type here and cast back to IVPLMLogicalAuthoring in the hooks.
	 */
	private IPLMCoreAbstractModeler createModeler(BasicSwitchAdapter adapter) throws Exception {
		return (IPLMCoreAbstractModeler) new VPLMLogicalAuthoringProvider(adapter.session)
				.getAutoringServices();
	}

	@Override
	public EnoviaInstance createInstance(EnoviaInstance xInst, EnoviaReference xRefParent, EnoviaReference xRef,
			BasicSwitchAdapter adapter) throws Exception {
		if (adapter.session == null)
			return xInst;
		IPLMCoreAbstractModeler logicalAuthoring = createModeler(adapter);
		Hashtable attributes = new Hashtable();

		createInstanceAttributes(xInst, adapter, attributes);
		Map mapExtensionAttributes = adapter.addExtensionAttributes(xInst, attributes);
		// Test if is network or type
		boolean isNetwork = (xInst.getDirection() != -1);
		IPLMTemplateContext context = adapter.getTemplateContextFromModeler(logicalAuthoring);
		PLMxReferenceEntity parentRef = (PLMxReferenceEntity) adapter.getPLMxEntityDef(xRefParent.getId());
		PLMxReferenceEntity ref = (PLMxReferenceEntity) adapter.getPLMxEntityDef(xRef.getId());

		// Both entities must be found before the template is requested. The reference is checked
		// first, so when both are missing, the message names the reference.
		if (ref == null)
			throw new Exception("Can not find reference to Instanciate");

		if (parentRef == null)
			throw new Exception("Can not find parent reference");
		IPLMRefInstanceTemplate instTemplate = (IPLMRefInstanceTemplate) adapter
				.getOrCreateTemplate(xInst, parentRef, ref, context).getTemplate();
		if (instTemplate == null)
			throw new Exception("Creation failed");

		// Attributes are set on the template before the entity is created, so the new instance
		// carries them; a false result stops the creation, as in saveReferenceAttributes.
		if (!instTemplate.setAttributes(attributes))
			throw new Exception("Creation failed impossible to set attributs");

		createAndRegisterInstanceEntity(xInst, adapter, logicalAuthoring, attributes, isNetwork, parentRef, ref,
				instTemplate, mapExtensionAttributes);
		return xInst;
	}

	@Override
	protected PLMxRefInstanceEntity createInstanceEntity(IPLMCoreAbstractModeler logicalAuthoring, boolean isNetwork,
			Hashtable<String, String> attributes, PLMxReferenceEntity parentRef, PLMxReferenceEntity ref,
			IPLMRefInstanceTemplate logicalInstTemplate) throws Exception {
		PLMxRefInstanceEntity instanceEntity = null;
		IVPLMLogicalAuthoring auth = (IVPLMLogicalAuthoring) logicalAuthoring;
		// A non-network instance is instantiated as a system. A network instance becomes a service
		// exposure when the V_InteractionType key is present, whatever its value, and a type
		// exposure otherwise.
		if (isNetwork == false) {
			instanceEntity = auth.instantiateLogicalSystem(parentRef, ref, logicalInstTemplate);
		} else if (attributes.containsKey("V_InteractionType")) {
			instanceEntity = auth.exposeLogicalService(parentRef, ref, logicalInstTemplate);
		} else {
			instanceEntity = auth.exposeLogicalType(parentRef, ref, logicalInstTemplate);
		}
		return instanceEntity;
	}

	@Override
	public EnoviaConnection createConnection(EnoviaConnection xConn, EnoviaReference xRef, BasicSwitchAdapter adapter)
			throws Exception {
		if (adapter.session == null)
			return xConn;
		boolean hasMethod = false;

		// The overload that takes a Context first is probed by reflection once per call. If
		// getDeclaredMethod throws, hasMethod stays false, and every connection point below uses
		// the one-argument overload.
		try {
			ILogicalConnectionPointFactory.class.getDeclaredMethod(
					"createLogicalConnectionPointFromEntities", Context.class, PLMxEntityDef[].class);
			hasMethod = true;
		} catch (Exception e) {

		}
		Hashtable attributes = new Hashtable();

		createConnectionAttributes(xConn, adapter, attributes);

		PLMxReferenceEntity ref = (PLMxReferenceEntity) adapter.getPLMxEntityDef(xRef.id);

		if (ref == null)
			throw new Exception("Creation Failed");

		Map mapExtensionAttributes = adapter.addExtensionAttributes(xConn, attributes);
		PLMxEntityDef source = null, target = null;
		ILogicalConnectionPoint connectorSource = null, connectorTarget = null;
		// getNbObjectForFirstPath splits the connection object list: the first n items describe
		// the source side and the rest the target side. A value of -1 skips all connection work
		// and returns xConn without handing anything to the post-saver.
		if (xConn.getNbObjectForFirstPath() != -1) {
			List connectionAtoB = xConn.getConnectionObjects().subList(0, xConn.getNbObjectForFirstPath());
			ILogicalConnectionPointFactory factory = new VPLMLogicalNavigationProvider(adapter.session).getLogicalConnectionPointFactory();
			// With one element, the endpoint is the reference itself and that element is the
			// connection point. With two, the first element is the endpoint and the second the
			// connection point. Any other size leaves source and connectorSource null. For
			// example, objects [A, B, C] with a first path of 2 give source A with connector B;
			// the target side [C] gives target ref with connector C.
			if (connectionAtoB.size() == 1) {
				source = ref;
				PLMxEntityDef to = adapter.getPLMxEntityDef(((EnoviaObject) connectionAtoB.get(0)).id);
				if (hasMethod)
					connectorSource = factory.createLogicalConnectionPointFromEntities(adapter.getContext(),
							new PLMxEntityDef[] { to });
				else
					connectorSource = factory.createLogicalConnectionPointFromEntities(new PLMxEntityDef[] { to });
			} else if (connectionAtoB.size() == 2) {
				source = adapter.getPLMxEntityDef(((EnoviaObject) connectionAtoB.get(0)).id);
				PLMxEntityDef to = adapter.getPLMxEntityDef(((EnoviaObject) connectionAtoB.get(1)).id);
				if (hasMethod)
					connectorSource = factory.createLogicalConnectionPointFromEntities(adapter.getContext(),
							new PLMxEntityDef[] { to });
				else
					connectorSource = factory.createLogicalConnectionPointFromEntities(new PLMxEntityDef[] { to });
			}
			List connectionBtoA = xConn.getConnectionObjects().subList(xConn.getNbObjectForFirstPath(),
					xConn.getConnectionObjects().size());

			if (connectionBtoA.size() == 1) {
				target = ref;
				PLMxEntityDef to = adapter.getPLMxEntityDef(((EnoviaObject) connectionBtoA.get(0)).id);
				if (hasMethod)
					connectorTarget = factory.createLogicalConnectionPointFromEntities(adapter.getContext(),
							new PLMxEntityDef[] { to });
				else
					connectorTarget = factory.createLogicalConnectionPointFromEntities(new PLMxEntityDef[] { to });
			} else if (connectionBtoA.size() == 2) {
				target = adapter.getPLMxEntityDef(((EnoviaObject) connectionBtoA.get(0)).id);
				PLMxEntityDef to = adapter.getPLMxEntityDef(((EnoviaObject) connectionBtoA.get(1)).id);
				if (hasMethod)
					connectorTarget = factory.createLogicalConnectionPointFromEntities(adapter.getContext(),
							new PLMxEntityDef[] { to });
				else
					connectorTarget = factory.createLogicalConnectionPointFromEntities(new PLMxEntityDef[] { to });
			}
			// The endpoints, connection points, owning reference and both attribute maps go to the
			// adapter's post-saver.
			adapter.getPostSaver().addLogicalConnectionEntity(xConn, source, connectorSource, target, connectorTarget,
					ref, attributes, mapExtensionAttributes);
		}
		return xConn;
	}

}
