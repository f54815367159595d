/*
 * Adds a sub-flow instance under a functional parent reference through the functional authoring
 * services. It tries a provider method by reflection and falls back to getAutoringServices when
 * that call fails. The instance name fills three attributes, and the description fills a fourth
 * when present. These are set on an instance template from the adapter before addSubFlow runs. On
 * success, the physical id is set on xinst and the entity is stored in adapter.plmReferencesMap.
 * createReference and createConnection return null.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMCreate;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.functionalAuthoring.interfaces.IVPLMFunctionalAuthoring;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Creates sub-flow instances between two functional references.
 */
public class CreateFSubFlowInstance implements IPLMCreate {

	@Override
	public EnoviaReference createReference(EnoviaReference xref, BasicSwitchAdapter adapter) throws Exception {
		return null;
	}

	@Override
	public EnoviaInstance createInstance(EnoviaInstance xinst, EnoviaReference xrefParent, EnoviaReference xref,
			BasicSwitchAdapter adapter) throws Exception {

		// Without a session nothing is created, and xinst comes back unchanged.
		if (adapter.session == null)
			return xinst;

		VPLMFunctionalAuthoringProvider provider = new VPLMFunctionalAuthoringProvider(adapter.session);
		IVPLMFunctionalAuthoring functionalAuthoring = null;
		boolean hasNewMethod = false;

		// Any exception, whether the method is missing or the call fails, leaves hasNewMethod
		// false, so the older accessor is used.
		try {
			Method m = VPLMFunctionalAuthoringProvider.class.getDeclaredMethod("getFunctionalAutoringServices");
			functionalAuthoring = (IVPLMFunctionalAuthoring) m.invoke(provider);
			hasNewMethod = true;
		} catch (Exception e) {

		}

		if (hasNewMethod == false) {// new API doesnot exist in older
			functionalAuthoring = provider.getAutoringServices();
		}

		Hashtable attributes = new Hashtable();
		// Hashtable rejects null values, so getName must not be null, while a null description is
		// simply skipped. For example, name F1 with no description gives PLM_ExternalID,
		// V_Identifier and V_Name all set to F1, and no V_description key.
		attributes.put("PLM_ExternalID", xinst.getName());
		if (xinst.getDescription() != null)
			attributes.put("V_description", xinst.getDescription());
		attributes.put("V_Identifier", xinst.getName());
		attributes.put("V_Name", xinst.getName());

		IPLMCoreAbstractModeler functionalModeler = (IPLMCoreAbstractModeler) functionalAuthoring;
		IPLMTemplateContext context = adapter.getTemplateContextFromModeler(functionalModeler);
		PLMxReferenceEntity parentRef = (PLMxReferenceEntity) adapter.getPLMxEntityDef(xrefParent.getId());
		PLMxReferenceEntity ref = (PLMxReferenceEntity) adapter.getPLMxEntityDef(xref.getId());
		// The template is requested, and its attributes set, before the entities are checked, so
		// this step runs even when parentRef or ref is null.
		IPLMRefInstanceTemplate instTemplate = (IPLMRefInstanceTemplate) adapter
				.getOrCreateTemplate(xinst, parentRef, ref, context).getTemplate();
		if (instTemplate == null)
			throw new Exception("Creation failed");
		if (!instTemplate.setAttributes(attributes))
			throw new Exception("Creation failed impossible to set attributs");
		// If either entity is missing, no sub-flow is added and xinst returns with its id
		// unchanged, without an error.
		if (ref != null && parentRef != null) {

			PLMxRefInstanceEntity entity = functionalAuthoring.addSubFlow(parentRef, ref, instTemplate);
			if (entity != null) {
				xinst.setId(PLMIDAnalyser.getPhysicalID(entity.getPLMIdentifier()));
				// The new entity is stored under the same physical id just set on xinst.
				adapter.plmReferencesMap.put(xinst.id, entity);
			} else
				throw new Exception("Instatiation Failed");
		}

		return xinst;
	}

	@Override
	public EnoviaConnection createConnection(EnoviaConnection conn, EnoviaReference parentRef,
			BasicSwitchAdapter adapter) throws Exception {
		return null;
	}

}
