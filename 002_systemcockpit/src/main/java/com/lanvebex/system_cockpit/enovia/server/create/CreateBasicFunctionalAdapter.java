/*
 * Creates functional references, instances and connections through the functional authoring
 * modeler, but only when the adapter has a session; otherwise each method returns its argument
 * untouched. Each create method gathers attributes with the inherited helpers, asks the adapter
 * for extension attributes, and obtains a template from getOrCreateTemplate. It then pushes the
 * attributes into the template before building and registering the entity. The modeler is obtained
 * anew on each call by createModeler, which picks one of two provider methods at runtime.
 * Instances need their parent and target references already registered by ID, while connections
 * are resolved to end points and handed to the adapter's post-saver instead of being built here.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMCreate;
import com.lanvebex.system_cockpit.enovia.server.TemplateTypeAssociation;
import com.lanvebex.vplm.functionalAuthoring.interfaces.IVPLMFunctionalAuthoring;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPoint;
import com.lanvebex.vplm.functionalNav.interfaces.IFunctionalConnectionPointFactory;
import com.lanvebex.vplm.functionalNav.interfaces.VPLMFunctionalNavigationProvider;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class CreateBasicFunctionalAdapter extends CreateBasicFLAdatper
		implements IPLMCreate {

	/**
	 * Order matters here. The template is fetched first so that isSF can be read from its entity
	 * type, the attribute map must be complete before saveReferenceAttributes, and the entity is
	 * created only after the template holds the attributes.
	 */
	public EnoviaReference createReference(EnoviaReference ref,
			BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		if (basicSwitchAdapter.session != null) {
			IPLMCoreAbstractModeler modeler = createModeler(basicSwitchAdapter);

			Hashtable<String, String> attributes = new Hashtable<String, String>();

			TemplateTypeAssociation templateTypeAssociation = basicSwitchAdapter
					.getOrCreateTemplate(ref, null, null, basicSwitchAdapter
							.getTemplateContextFromModeler(modeler));
			// isSF is true when the template entity is a kind of RFLPLMFunctionalReference. It
			// selects createFunctionalSystem over createFlow and decides whether V_Category is
			// filled.
			boolean isSF = templateTypeAssociation.getEntity().isKindOf(
					basicSwitchAdapter.getContext(), "RFLPLMFunctionalReference"); //$NON-NLS-1$

			this.createReferenceAttibutes(ref, attributes, isSF,
					basicSwitchAdapter);

			// Runs after the base attributes are in the map. The returned map is queued on the
			// post-saver in createAndRegisterReferenceEntity when it is non-empty.
			Map<String, String> extAttributes = basicSwitchAdapter
					.addExtensionAttributes(ref, attributes);
			IPLMReferenceTemplate template = (IPLMReferenceTemplate) templateTypeAssociation
					.getTemplate();
			if (template == null) {
				throw new Exception("Creation failed"); //$NON-NLS-1$
			}
			this.saveReferenceAttributes(attributes, template);
			this.createAndRegisterReferenceEntity(ref, basicSwitchAdapter,
					modeler, templateTypeAssociation, isSF, template,
					extAttributes);
		}
		return ref;
	}

	@Override
	protected PLMxReferenceEntity createReferenceEntity(
			BasicSwitchAdapter basicSwitchAdapter,
			IPLMCoreAbstractModeler modeler,
			TemplateTypeAssociation templateTypeAssociation, boolean isSF,
			IPLMReferenceTemplate template) throws Exception {
		PLMxReferenceEntity entity = null;

		// This cast holds for modelers coming from createModeler, which returns the authoring
		// services object itself.
		IVPLMFunctionalAuthoring autoring = (IVPLMFunctionalAuthoring) modeler;
		if (isSF) {
			entity = autoring.createFunctionalSystem(template);
		} else {
			entity = autoring.createFlow(template);
		}
		return entity;
	}

	/**
	 * Any exception on the reflective path, such as a missing method or a failing invoke, is
	 * swallowed and falls back to getAutoringServices. Whichever object is returned is cast to
	 * both the authoring interface and the core modeler interface, so it must implement both.
	 */
	private IPLMCoreAbstractModeler createModeler(
			BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		VPLMFunctionalAuthoringProvider functionalAuthoringProvider = new VPLMFunctionalAuthoringProvider(
				basicSwitchAdapter.session);
		IVPLMFunctionalAuthoring autoring = null;
		boolean done = false;
		// Prefer getFunctionalAutoringServices when the provider declares it
		try {
			Method method = VPLMFunctionalAuthoringProvider.class
					.getDeclaredMethod("getFunctionalAutoringServices"); //$NON-NLS-1$
			autoring = (IVPLMFunctionalAuthoring) method
					.invoke(functionalAuthoringProvider);
			done = true;
		} catch (Exception e) {
		}
		if (!done) {
			autoring = (IVPLMFunctionalAuthoring) functionalAuthoringProvider
					.getAutoringServices();
		}
		return (IPLMCoreAbstractModeler) autoring;
	}

	/**
	 * parentRef is the reference that will contain the instance and is passed as the from entity;
	 * ref is the reference being instantiated and is passed as the to entity. Both must already be
	 * resolvable through getPLMxEntityDef by their IDs, or the call throws before any template is
	 * requested.
	 */
	public EnoviaInstance createInstance(EnoviaInstance instance,
			EnoviaReference parentRef, EnoviaReference ref,
			BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		if (basicSwitchAdapter.session != null) {
			IPLMCoreAbstractModeler modeler = createModeler(basicSwitchAdapter);

			Hashtable<String, String> attributes = new Hashtable<String, String>();

			this.createInstanceAttributes(instance, basicSwitchAdapter,
					attributes);

			Map<String, String> extAttributes = basicSwitchAdapter
					.addExtensionAttributes(instance, attributes);

			// Uses the same -1 convention as createInstanceAttributes. A value of -1 means no
			// direction and leads to instantiateFunctionalSystem; any other value leads to
			// exposeFlow.
			boolean hasDirection = (instance.getDirection() != -1);

			IPLMTemplateContext context = basicSwitchAdapter
					.getTemplateContextFromModeler(modeler);
			PLMxReferenceEntity fromReferenceEntity = (PLMxReferenceEntity) basicSwitchAdapter
					.getPLMxEntityDef(parentRef.getId());
			PLMxReferenceEntity toReferenceEntity = (PLMxReferenceEntity) basicSwitchAdapter
					.getPLMxEntityDef(ref.getId());

			if (toReferenceEntity == null) {
				throw new Exception("Can not find reference to Instanciate"); //$NON-NLS-1$
			}
			if (fromReferenceEntity == null) {
				throw new Exception("Can not find parent reference"); //$NON-NLS-1$
			}
			// getOrCreateTemplate receives both entities, which is why they are checked for null
			// above.
			TemplateTypeAssociation templateTypeAsso = basicSwitchAdapter
					.getOrCreateTemplate(instance, fromReferenceEntity,
							toReferenceEntity, context);
			IPLMRefInstanceTemplate template = (IPLMRefInstanceTemplate) templateTypeAsso
					.getTemplate();
			if (template == null) {
				throw new Exception("Creation failed"); //$NON-NLS-1$
			}
			// A false result stops the creation, as in saveReferenceAttributes.
			if (!template.setAttributes(attributes)) {
				throw new Exception("Creation failed impossible to set attributs"); //$NON-NLS-1$
			}

			this.createAndRegisterInstanceEntity(instance, basicSwitchAdapter,
					modeler, attributes, hasDirection, fromReferenceEntity,
					toReferenceEntity, template, extAttributes);

		}
		return instance;
	}

	@Override
	protected PLMxRefInstanceEntity createInstanceEntity(
			IPLMCoreAbstractModeler modeler, boolean hasDirection,
			Hashtable<String, String> attributes,
			PLMxReferenceEntity fromReferenceEntity,
			PLMxReferenceEntity toReferenceEntity,
			IPLMRefInstanceTemplate template) throws Exception {
		PLMxRefInstanceEntity instanceEntity = null;
		IVPLMFunctionalAuthoring autoring = (IVPLMFunctionalAuthoring) modeler;
		if (!hasDirection) {
			instanceEntity = autoring.instantiateFunctionalSystem(
					fromReferenceEntity, toReferenceEntity, template);
		} else {
			instanceEntity = autoring.exposeFlow(fromReferenceEntity,
					toReferenceEntity, template);

		}
		return instanceEntity;
	}

	/**
	 * Only resolves the end points and queues the connection on the post-saver, so no entity
	 * exists yet when this returns. The owning reference given by parentReferenceIdToAdd must
	 * already be registered, or the call throws.
	 */
	public EnoviaConnection createConnection(EnoviaConnection connection,
			EnoviaReference parentReferenceIdToAdd,
			BasicSwitchAdapter basicSwitchAdapter) throws Exception {
		if (basicSwitchAdapter.session != null) {
			// Use the Context-taking factory method when it is available
			boolean withContext = false;
			try {
				IFunctionalConnectionPointFactory.class.getDeclaredMethod(
						"createFunctionalConnectionPointFromEntities",
						Context.class, PLMxEntityDef[].class);
				withContext = true;
			} catch (Exception e) {
			}

			Hashtable<String, String> attributes = new Hashtable<String, String>();
			this.createConnectionAttributes(connection, basicSwitchAdapter,
					attributes);

			Map<String, String> extAttributes = basicSwitchAdapter
					.addExtensionAttributes(connection, attributes);

			PLMxReferenceEntity fromReferenceEntity = (PLMxReferenceEntity) basicSwitchAdapter
					.getPLMxEntityDef(parentReferenceIdToAdd.id);

			if (fromReferenceEntity == null) {
				throw new Exception("Creation Failed"); //$NON-NLS-1$
			}

			// A count of -1 queues nothing. Otherwise the connection objects are split at that
			// count: with 4 objects and a count of 2, the first end uses objects 0 and 1 and the
			// second end uses objects 2 and 3.
			if (connection.getNbObjectForFirstPath() != -1) {
				List<EnoviaObject> nodes1 = connection.getConnectionObjects()
						.subList(0,
								connection.getNbObjectForFirstPath());

				IFunctionalConnectionPointFactory functionalConnectionPointFactory = new VPLMFunctionalNavigationProvider(
						basicSwitchAdapter.session)
						.getFunctionalConnectionPointFactory();
				IFunctionalConnectionPoint fcp1 = null;
				PLMxEntityDef firstEntity = null;
				// With one node, the owning reference becomes the end entity and the node's entity
				// becomes the connection point. With two nodes, the first node supplies the end
				// entity and the second supplies the point. Any other size leaves both the end
				// entity and the point null.
				if (nodes1.size() == 1) {
					firstEntity = fromReferenceEntity;
					PLMxEntityDef entityDef = basicSwitchAdapter
							.getPLMxEntityDef(nodes1.get(0).id);
					// withContext chooses the factory overload that also takes the adapter's
					// Context. The two branches otherwise pass the same one-element array.
					if (withContext) {
						fcp1 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(
										basicSwitchAdapter.getContext(),
										new PLMxEntityDef[] { entityDef });
					} else {
						fcp1 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(new PLMxEntityDef[] { entityDef });
					}
				} else if (nodes1.size() == 2) {
					firstEntity = basicSwitchAdapter.getPLMxEntityDef(nodes1
							.get(0).id);
					PLMxEntityDef entityDef = basicSwitchAdapter
							.getPLMxEntityDef(nodes1.get(1).id);
					if (withContext) {
						fcp1 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(
										basicSwitchAdapter.getContext(),
										new PLMxEntityDef[] { entityDef });
					} else {
						fcp1 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(new PLMxEntityDef[] { entityDef });
					}
				}

				// The second end takes the remainder of the list and is resolved by the same
				// one-or-two-node rule, again falling back to the owning reference for a single
				// node.
				List<EnoviaObject> nodes2 = connection
						.getConnectionObjects()
						.subList(
								(connection.getNbObjectForFirstPath()),
								(connection.getConnectionObjects().size()));

				PLMxEntityDef secondEntity = null;
				IFunctionalConnectionPoint fcp2 = null;
				if (nodes2.size() == 1) {
					secondEntity = fromReferenceEntity;
					PLMxEntityDef entityDef = basicSwitchAdapter
							.getPLMxEntityDef(nodes2.get(0).id);
					if (withContext) {
						fcp2 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(
										basicSwitchAdapter.getContext(),
										new PLMxEntityDef[] { entityDef });
					} else {
						fcp2 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(new PLMxEntityDef[] { entityDef });
					}
				} else if (nodes2.size() == 2) {
					secondEntity = basicSwitchAdapter.getPLMxEntityDef(nodes2
							.get(0).id);
					PLMxEntityDef entityDef = basicSwitchAdapter
							.getPLMxEntityDef(nodes2.get(1).id);
					if (withContext) {
						fcp2 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(basicSwitchAdapter
										.getContext(), new PLMxEntityDef[] { entityDef });
					} else {
						fcp2 = functionalConnectionPointFactory
								.createFunctionalConnectionPointFromEntities(new PLMxEntityDef[] { entityDef });
					}
				}
				// Both ends, their connection points, the owner, the attributes and the extension
				// attributes are handed to the post-saver, which receives everything needed to
				// build the connection after saving.
				basicSwitchAdapter.getPostSaver()
						.addFunctionalConnectionEntity(connection, firstEntity,
								fcp1, secondEntity, fcp2, fromReferenceEntity,
								attributes, extAttributes);
			}
		}
		return connection;
	}

	/**
	 * An overload with a different parameter order that adds V_Category only for non-SF
	 * references. It keeps a non-empty value found on the reference and writes "1" otherwise.
	 */
	protected void createReferenceAttibutes(EnoviaReference ref,
			Hashtable<String, String> attributes, boolean isSF,
			BasicSwitchAdapter basicSwitchAdapter) {
		super.createReferenceAttibutes(ref, basicSwitchAdapter, attributes,
				isSF);
		if (!isSF) {
			String category = ref.findAttribute("V_Category"); //$NON-NLS-1$
			if (category != null && !category.isEmpty()) {
				attributes.put("V_Category", category); //$NON-NLS-1$
			} else {
				attributes.put("V_Category", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

}
