/*
 * Builds an EnoviaReference tree for a logical reference inside one modeler session: the root
 * entity is read, then its instances are loaded recursively and, unless the adapter requests a
 * light expand, its logical connections too. During the walk every entity's PLM identifier is
 * grouped by type or discipline in plmIdsByType and mapped to its EnoviaObject in entitiesMap.
 * Both maps are shared by the whole recursion and handed once, at the end, to the adapter's
 * translator, which fills in the collected objects in bulk. The session is opened before any
 * entity access and closed in a finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.logicalNav.interfaces.VPLMLogicalNavigationProvider;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogicalReferenceLoader extends AbstractLoader implements ILoader {
	/**
	 * Set by the constructor and overwritten by every load call; all helper methods read it, so
	 * internal_loadConnections, though public, needs a load or the adapter constructor to have set
	 * it first.
	 */
	private BasicSwitchAdapter adapter;

	public LogicalReferenceLoader() {
		// Empty Constructor
	}

	public LogicalReferenceLoader(BasicSwitchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public EnoviaObject load(String id, String follow, BasicSwitchAdapter adapter) throws Exception {
		EnoviaReference ref = new EnoviaReference();

		return load(ref, id, adapter);
	}

	/**
	 * Lets a caller pass its own EnoviaReference to fill; the adapter is stored before anything
	 * else because every helper reads the field.
	 */
	protected EnoviaObject load(EnoviaReference ref, String id, BasicSwitchAdapter adapter) throws Exception {
		this.adapter = adapter;
		loadReferenceWithModeler(ref, id);
		return ref;
	}

	private void loadReferenceWithModeler(EnoviaReference ref, String id) throws Exception {
		final PLMCoreModelerSession plmSession = PLMCoreModelerSession
				.getPLMCoreModelerSessionFromContext(adapter.getContext());
		// The session must be open before getPLMRef resolves the id to an entity.
		plmSession.openSession();

		try {
			final PLMxReferenceEntity entity = getPLMRef(plmSession, id, adapter);

			final Map<String, Set<String>> plmIdsByType = new HashMap<>();
			final Map<String, EnoviaObject> entitiesMap = new HashMap<>();

			ref.type = entity.getPLMType();
			// The object keeps only the physical ID, while both maps are keyed by the full PLM
			// identifier.
			ref.id = PLMIDAnalyser.getPhysicalID(entity.getPLMIdentifier());
			ref.name = (String) entity.getAttributes().get("name");

			// The root is populated on its own here because it is never put into entitiesMap, so
			// the bulk call below would not reach it.
			adapter.getTranslator().populateEnoviaObject(ref, plmSession, adapter);

			internal_loadReference(ref, plmSession, entity, plmIdsByType, entitiesMap);

			// Runs once, after the whole tree has been walked, so every collected instance,
			// reference and connection is populated in a single pass.
			adapter.getTranslator().populateEnoviaObjects(entitiesMap, plmIdsByType, plmSession, adapter);
		} finally {
			plmSession.closeSession(false);
		}
	}

	protected void internal_loadReference(EnoviaReference ref, PLMCoreModelerSession plmSession,
			PLMxReferenceEntity entity, Map<String, Set<String>> plmIdsByType, Map<String, EnoviaObject> entitiesMap)
			throws PLMxModelerException, Exception {
		internal_loadInstances(ref, plmSession, entity, plmIdsByType, entitiesMap);
		// Because internal_loadReference is also the recursive entry point, a light expand skips
		// connections at every level, not just at the root.
		if (!adapter.isLightExpandCmd()) {
			internal_loadConnections(ref, entity, plmIdsByType, entitiesMap, plmSession);
		}

	}

	protected void internal_loadInstances(final EnoviaReference ref, final PLMCoreModelerSession plmSession,
			final PLMxReferenceEntity entity, final Map<String, Set<String>> plmIdsByType,
			final Map<String, EnoviaObject> entitiesMap) throws PLMxModelerException, Exception {

		PLMxRefInstanceEntity[] instances = entity.getRefInstances();

		// When the entity was opened without its instances, it is reopened with them; if the array
		// is still null, no instances are added.
		if (instances == null) {
			instances = OpenEntityUtils.openEntityWithInstance(adapter.getCoreAccess(adapter.getContext()), false, entity)
					.getRefInstances();
		}

		if (instances != null) {

			// This flag decides both whether V_discipline overrides the type used to group IDs and
			// whether the batch reopen further down runs at all.
			boolean isNewTypingActivated = new IPLMDictionaryPublicFactory().getDictionary()
					.isNewTypingActivated(adapter.getContext());

			List<EnoviaInstance> pendingInstances = new ArrayList<>();
			Set<String> neededRefIds = new HashSet<>();

			// Populate instance with name and for each instance, create a
			// "placeholder" object for the linked reference if it doesn't exist.
			for (PLMxRefInstanceEntity instance : instances) {

				EnoviaInstance i = new EnoviaInstance();
				i.type = instance.getPLMType();
				i.id = PLMIDAnalyser.getPhysicalID(instance.getPLMIdentifier());
				i.name = (String) instance.getAttributes().get("PLM_ExternalID");

				String plmType = instance.getPLMType();
				// Example: with new typing off, an instance whose V_discipline is "Y" is grouped
				// under "Y" in plmIdsByType rather than under its PLM type.
				if (!isNewTypingActivated) {
					String discipline = (String) instance.getAttributes().get("V_discipline");
					if (discipline != null) {
						plmType = discipline;
					}
				}

				adapter.addplmids(plmIdsByType, plmType, instance.getPLMIdentifier());
				entitiesMap.put(instance.getPLMIdentifier(), i);

				// Deduplication: a reference shared by several instances is created and expanded
				// only once, and every one of those instances points to the same object; the cast
				// relies on that key holding an EnoviaReference.
				EnoviaReference r = (EnoviaReference) entitiesMap.get(instance.getRefPLMIdentifier());
				if (r == null) {
					r = new EnoviaReference();
					r.type = PLMIDAnalyser.getTypeName(instance.getRefPLMIdentifier());
					r.id = PLMIDAnalyser.getPhysicalID(instance.getRefPLMIdentifier());

					// Only references created in this call are collected, so references already in
					// the map are not reopened.
					neededRefIds.add(instance.getRefPLMIdentifier());

					// Depth-first: the referenced entity's own subtree is loaded with the same
					// maps before this reference is registered in them.
					internal_loadReference(r, plmSession, instance.getReference(), plmIdsByType, entitiesMap);

					adapter.addplmids(plmIdsByType, r.type, instance.getRefPLMIdentifier());
					entitiesMap.put(instance.getRefPLMIdentifier(), r);
				}

				// Instances are gathered here and attached to the parent only after every
				// reference has been resolved.
				pendingInstances.add(i);
				i.ref = r;

			}

			// Runs only with new typing off and at least one new reference: those references are
			// reopened in one batch, regrouped by discipline and expanded again from the reopened
			// entities.
			if ((neededRefIds.isEmpty() == false) && (!isNewTypingActivated)) {
				// Load reference and its descendants if not already loaded.
				PLMxEntityDef[] ref3Ds = OpenEntityUtils.openEntities(plmSession.getVPLMAccess(),
						neededRefIds.toArray(new String[0]), adapter);

				if (ref3Ds != null) {
					for (PLMxEntityDef ref3D : ref3Ds) {
						// The lookup finds the reference the loop above stored under the same
						// identifier.
						EnoviaObject eo = entitiesMap.get(ref3D.getPLMIdentifier());
						String plmType = eo.type;
						if (!isNewTypingActivated) {
							String discipline = (String) ref3D.getAttributes().get("V_discipline");
							if (discipline != null) {
								plmType = discipline;
							}
						}
						adapter.addplmids(plmIdsByType, plmType, ref3D.getPLMIdentifier());

						internal_loadReference((EnoviaReference) eo, plmSession, (PLMxReferenceEntity) ref3D,
								plmIdsByType, entitiesMap);
					}
				}
			}

			// Instances are added in the order the entity returned them.
			for (EnoviaInstance instance : pendingInstances) {
				ref.addInstance(instance);
			}

		}

	}

	public void internal_loadConnections(EnoviaReference ref, PLMxReferenceEntity entity,
			Map<String, Set<String>> plmIdsByType, Map<String, EnoviaObject> entitiesMap, PLMCoreModelerSession plmSession)
			throws PLMxModelerException, Exception {

		// The entity's logical connections are read through the navigation services of the current
		// session.
		PLMxConnectionEntity[] connections = new VPLMLogicalNavigationProvider(plmSession).getLogicalNavigationServices()
				.getLogicalConnections(entity);

		if (connections != null) {
			List<EnoviaConnection> connecs = new ArrayList<>();

			for (PLMxConnectionEntity connection : connections) {

				EnoviaConnection ec = new EnoviaConnection();
				ec.id = PLMIDAnalyser.getPhysicalID(connection.getPLMIdentifier());
				// A connection is grouped under its plain PLM type, with no discipline override,
				// and put into entitiesMap so the translator populates it.
				adapter.addplmids(plmIdsByType, connection.getPLMType(), connection.getPLMIdentifier());
				entitiesMap.put(connection.getPLMIdentifier(), ec);

				PLMxSemanticRelation[] relations = connection.getRelations();
				// The counter marks the first relation: only its path length is stored, while
				// objects from every path go into one flat list. Example: paths of 2 and 3
				// entities give 5 connection objects, with the first-path count set to 2.
				int i = 0;
				for (PLMxSemanticRelation plmxSemanticRelation : relations) {
					PLMxEntityDef[] entityDefs = plmxSemanticRelation.getPath();
					if (i == 0) {
						ec.setNbObjectForFirstPath(entityDefs.length);
					}
					for (PLMxEntityDef plmxEntityDef : entityDefs) {

						// Path objects carry only id and type; they are not put into entitiesMap,
						// so the translator does not populate them.
						EnoviaObject e = new EnoviaObject();
						e.id = PLMIDAnalyser.getPhysicalID(plmxEntityDef.getPLMIdentifier());
						e.type = plmxEntityDef.getPLMType();

						ec.getConnectionObjects().add(e);
					}
					i++;
				}
				connecs.add(ec);
			}

			// Connections are added to the reference only after all of them have been built.
			for (EnoviaConnection con : connecs) {
				ref.addConnection(con);
			}
		}

	}

}
