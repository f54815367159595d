/*
 * Gathers the attributes for references, instances and connections into a Hashtable supplied by
 * the caller, writes them to a template, and registers the created entity under its physical ID.
 * Each attribute method puts the object's name into V_Name and PLM_ExternalID and adds
 * V_description only when one is present. It then calls createEnoviaObjectAttributes to copy the
 * object's own attribute list. The create*Entity hooks return null here, so
 * createAndRegisterReferenceEntity registers nothing and createAndRegisterInstanceEntity throws
 * when both references are given, unless a subclass overrides the hooks. When the extension
 * attribute map is non-empty, it is queued on the adapter's post-saver and not written directly.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.TemplateTypeAssociation;
import com.lanvebex.system_cockpit.enovia.server.postSave.ExtensionAttributesPostEntity;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public abstract class CreateBasicFLAdatper {

	public static final String KWE_NEW_RETURNED_TYPE = "KweNew_ReturnedType"; //$NON-NLS-1$
	
	protected void createReferenceAttibutes(EnoviaReference ref,
			BasicSwitchAdapter basicSwitchAdapter,
			Hashtable<String, String> attributes, boolean isSF) {
		attributes.put("V_Name", ref.getName()); //$NON-NLS-1$
		attributes.put("PLM_ExternalID", ref.getName()); //$NON-NLS-1$
		// Hashtable rejects null values, so a missing description is left out rather than stored.
		// By the same rule, a null name makes the two puts above throw NullPointerException.
		if (ref.getDescription() != null)
			attributes.put("V_description", ref.getDescription()); //$NON-NLS-1$
		this.createEnoviaObjectAttributes(ref, basicSwitchAdapter, attributes);
	}

	/**
	 * A template that refuses the attributes becomes a checked failure, so the caller stops before
	 * creating an entity from that template.
	 */
	protected void saveReferenceAttributes(
			Hashtable<String, String> attributes,
			IPLMReferenceTemplate template) throws Exception {
		if (!template.setAttributes(attributes)) {
			throw new Exception("Creation failed impossible to set attributs"); //$NON-NLS-1$ 
		}
	}

	/**
	 * Builds the entity through the overridable hook and replaces the reference's ID with the
	 * physical ID parsed from the entity's PLM identifier. It then maps that ID to the entity in
	 * plmReferencesMap. A null entity is skipped silently, which leaves both the ID and the map
	 * unchanged.
	 */
	protected void createAndRegisterReferenceEntity(EnoviaReference ref,
			BasicSwitchAdapter basicSwitchAdapter,
			IPLMCoreAbstractModeler modeler,
			TemplateTypeAssociation templateTypeAssociation, boolean isSF,
			IPLMReferenceTemplate template, Map<String, String> extAttributes)
			throws Exception {
		PLMxReferenceEntity entity = this.createReferenceEntity(
				basicSwitchAdapter, modeler, templateTypeAssociation, isSF,
				template);
		if (entity != null) {
			ref.setId(PLMIDAnalyser.getPhysicalID(entity.getPLMIdentifier()));
			basicSwitchAdapter.plmReferencesMap.put(ref.getId(), entity);
			// This must run after setId because the post entity is keyed by the new physical ID.
			// The reference path passes false here, while the instance path passes its own flag.
			if (!extAttributes.isEmpty()) {
				ExtensionAttributesPostEntity post = new ExtensionAttributesPostEntity(
						ref.id, extAttributes, false);
				basicSwitchAdapter.getPostSaver().addPostEntity(post);
			}
		}
	}

	/**
	 * Hook for subclasses. The base version builds nothing, which makes
	 * createAndRegisterReferenceEntity a no-op.
	 */
	protected PLMxReferenceEntity createReferenceEntity(
			BasicSwitchAdapter basicSwitchAdapter,
			IPLMCoreAbstractModeler modeler,
			TemplateTypeAssociation templateTypeAssociation, boolean isSF,
			IPLMReferenceTemplate template) throws Exception {
		return null;
	}

	/**
	 * The dictionary class of the instance type is looked up first because the direction value
	 * goes to a different attribute depending on whether that type is a kind of
	 * RFLVPMServicesExpositionInstance.
	 */
	protected void createInstanceAttributes(EnoviaInstance instance,
			BasicSwitchAdapter basicSwitchAdapter,
			Hashtable<String, String> attributes) throws Exception {
		IPLMDictionaryPublicFactory dicFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicClassItf dicClass = dicFactory.getDictionary()
				.getClass(basicSwitchAdapter.getContext(), instance.type);
		attributes.put("V_Name", instance.getName()); //$NON-NLS-1$
		attributes.put("PLM_ExternalID", instance.getName()); //$NON-NLS-1$
		if (instance.getDescription() != null)
			attributes.put("V_description", instance.getDescription()); //$NON-NLS-1$
		// A direction of -1 sets none of the direction attributes and no V_Identifier. For
		// example, direction 2 on an exposition instance gives V_InteractionType="2", and on any
		// other type it gives V_Direction="2". In both cases V_Identifier repeats the name.
		if (instance.getDirection() != -1) {
			if (dicClass.isKindOf(basicSwitchAdapter.getContext(),
					"RFLVPMServicesExpositionInstance")) { //$NON-NLS-1$
				attributes.put("V_InteractionType", new Integer(instance //$NON-NLS-1$
						.getDirection()).toString());
			} else {
				attributes.put("V_Direction", new Integer(instance.getDirection()) //$NON-NLS-1$
						.toString());
			}
			attributes.put("V_Identifier", instance.getName()); //$NON-NLS-1$
		}
		this.createEnoviaObjectAttributes(instance, basicSwitchAdapter,
				attributes);
	}

	/**
	 * Does nothing when either reference entity is null. Unlike the reference path, a null entity
	 * returned by the hook is a hard failure here.
	 */
	protected void createAndRegisterInstanceEntity(EnoviaInstance instance,
			BasicSwitchAdapter basicSwitchAdapter,
			IPLMCoreAbstractModeler modeler,
			Hashtable<String, String> attributes, boolean hasDirection,
			PLMxReferenceEntity fromReferenceEntity,
			PLMxReferenceEntity toReferenceEntity,
			IPLMRefInstanceTemplate template, Map<String, String> extAttributes)
			throws PLMxModelerException, Exception {

		if (toReferenceEntity != null && fromReferenceEntity != null) {

			PLMxRefInstanceEntity instanceEntity = this.createInstanceEntity(
					modeler, hasDirection, attributes, fromReferenceEntity,
					toReferenceEntity, template);
			if (instanceEntity == null) {
				throw new Exception("Instatiation Failed"); //$NON-NLS-1$
			}
			instance.setId(PLMIDAnalyser.getPhysicalID(instanceEntity
					.getPLMIdentifier()));
			basicSwitchAdapter.plmReferencesMap.put(instance.id, instanceEntity);
			boolean isVPMView = (instanceEntity instanceof PLMxRefInstanceEntity && instance instanceof EnoviaInstance);
			if (!extAttributes.isEmpty()) {
				ExtensionAttributesPostEntity post = new ExtensionAttributesPostEntity(
						instance.id, extAttributes, isVPMView);
				basicSwitchAdapter.getPostSaver().addPostEntity(post);
			}
		}
	}

	/**
	 * Hook for subclasses. The base version returns null, so createAndRegisterInstanceEntity
	 * always throws unless a subclass overrides it.
	 */
	protected PLMxRefInstanceEntity createInstanceEntity(
			IPLMCoreAbstractModeler modeler, boolean hasDirection,
			Hashtable<String, String> attributes,
			PLMxReferenceEntity fromReferenceEntity,
			PLMxReferenceEntity toReferenceEntity,
			IPLMRefInstanceTemplate template) throws Exception {
		return null;
	}

	protected void createConnectionAttributes(EnoviaConnection connection,
			BasicSwitchAdapter basicSwitchAdapter,
			Hashtable<String, String> attributes) {
		attributes.put("V_Name", connection.getName()); //$NON-NLS-1$
		attributes.put("PLM_ExternalID", connection.getName()); //$NON-NLS-1$
		if (connection.getDescription() != null)
			attributes.put("V_description", connection.getDescription()); //$NON-NLS-1$
		this.createEnoviaObjectAttributes(connection, basicSwitchAdapter,
				attributes);
	}

	/**
	 * Copies the object's own attributes into the map and skips any name that the adapter reports
	 * as an extension attribute. If that lookup throws MatrixException, the list stays null and
	 * every attribute is copied. Later puts overwrite earlier ones, so an own attribute named
	 * V_Name replaces the name set by the caller.
	 */
	protected void createEnoviaObjectAttributes(EnoviaObject eobj,
			BasicSwitchAdapter basicSwitchAdapter,
			Hashtable<String, String> attributes) {
		if (eobj.attributes != null) {
			List<String> extAttributes = null;
			try {
				extAttributes = basicSwitchAdapter
						.getExtensionAttributeNames(eobj);
			} catch (MatrixException e) {
			}
			for (EnoviaAttribute attribute : eobj.attributes) {
				if (extAttributes != null
						&& extAttributes.contains(attribute.attributeName)) {
					continue;
				}
				attributes.put(attribute.attributeName,
						attribute.attributeValue);
			}
		}
	}

}
