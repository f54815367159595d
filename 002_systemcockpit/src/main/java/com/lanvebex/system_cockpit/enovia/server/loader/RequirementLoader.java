/*
 * Loads a requirement tree with a single recursive MQL expand from the given id along requirement
 * relationships. The pipe-delimited dump is parsed into references linked through
 * "RequirementInstance" instances, and the collected physical IDs are converted to PLM
 * identifiers. The result is then passed to the translator for bulk population. The returned top
 * level only has its id set, to the raw id given.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequirementLoader implements ILoader {
	/**
	 * Stored by each load call so that createHierachy can reach the core access.
	 */
	BasicSwitchAdapter adapter;

	@Override
	public EnoviaObject load(String id, String follow, BasicSwitchAdapter adapter) throws Exception {
		this.adapter = adapter;
		EnoviaReference topLevel = new EnoviaReference();
		String physicalId = id;
		topLevel.id = physicalId;
		final PLMCoreModelerSession plmSession = PLMCoreModelerSession
				.getPLMCoreModelerSessionFromContext(adapter.getContext());
		plmSession.openSession();

		try {
			String relString = getFollowRelationship();
			String sType = "type";
			String sPhysicalId = "physicalid";

			// The parsing below reads each output row by position: field 0 is the depth, the last
			// field is the relationship physical id, then the relationship type, the object
			// physical id and the object type counting backwards.
			String response = MqlUtil.mqlCommand(adapter.getContext(),
					"expand bus $1 from rel $2 recurse to all select rel $3 $4 select bus $5 $6 dump $7;", false, physicalId,
					relString, sType, sPhysicalId, sType, sPhysicalId, "|");

			Map<String, EnoviaObject> entitiesMap = new HashMap<>();
			Map<String, Set<String>> plmIdsByType = new HashMap<>();
			// Fills both maps from the dump before the translator reads them.
			createHierachy(topLevel, response, entitiesMap, plmIdsByType);
			adapter.getTranslator().populateEnoviaObjects(entitiesMap, plmIdsByType, plmSession, adapter);
		} finally {
			plmSession.closeSession(true);
		}

		return topLevel;
	}

	private void createHierachy(EnoviaReference mainRef, String response, Map<String, EnoviaObject> entitiesMap,
			Map<String, Set<String>> plmIdsByType) throws PLMxModelerException, Exception {
		EnoviaReference refParent = mainRef;
		EnoviaReference lastChild = null;
		EnoviaReference currentRef = null;
		int oldLevel = 1;

		String[] split = response.split("\\n");
		Map<String, Set<String>> idsByType = new HashMap<>();
		Map<String, EnoviaObject> references = new HashMap<>();
		// Maps each depth to the latest reference seen at that depth, with depth 0 the root, and
		// each row attaches to the node one level up. Example: rows at depths 1,2,2,1 attach the
		// first row to the root, both depth-2 rows to it, and the last row to the root again,
		// where it also replaces depth 1.
		Map<Integer, EnoviaReference> nodes = new HashMap<>();
		nodes.put(0, mainRef);
		for (String singleLine : split) {

			String[] splitedLine = singleLine.split("\\|");
			// Rows with an empty first field, such as a trailing blank line, are skipped.
			if ((splitedLine.length >= 0) && ("".equals(splitedLine[0]) == false)) {
				int level = Integer.valueOf(splitedLine[0]);

				if (level > oldLevel) {
					lastChild = refParent;
					refParent = currentRef;
				}
				if (level < oldLevel) {
					refParent = lastChild;
				}
				oldLevel = level;

				EnoviaInstance instance = new EnoviaInstance();
				instance.id = splitedLine[splitedLine.length - 1];
				instance.type = "RequirementInstance";
				// Example: a relationship type "Derived Requirement" marks the instance
				// isDerived=true, while "Sub Requirement" gives false.
				if (splitedLine[splitedLine.length - 2].contains("Derived")) {
					instance.attributes.add(new EnoviaAttribute("isDerived", "true"));
				} else {
					instance.attributes.add(new EnoviaAttribute("isDerived", "false"));
				}
				// Instances and references share one map keyed by physical id, which is later used
				// to link PLM identifiers back to objects.
				references.put(instance.id, instance);
				addMap(idsByType, instance.type, instance.id);
				String curRefId = splitedLine[splitedLine.length - 3];
				EnoviaReference currentReference = null;
				// A reference reached again through another path reuses the existing object, so it
				// ends up under several instances; the cast assumes the id belongs to a reference.
				if (references.get(curRefId) == null) {
					currentReference = new EnoviaReference();
					currentReference.id = curRefId;
					currentReference.type = splitedLine[splitedLine.length - 4];
				} else {
					currentReference = (EnoviaReference) references.get(curRefId);
				}
				nodes.put(level, currentReference);
				instance.ref = currentReference;
				currentRef = currentReference;
				references.put(currentReference.id, currentReference);
				addMap(idsByType, currentReference.type, currentReference.id);
				addInstanceInParent(instance, nodes.get(level - 1));
			}
		}

		// For each type bucket, all physical IDs are converted to PLM identifiers in a single
		// call, each one is mapped back to its object, and the bucket is regrouped under the type
		// name read from the first converted identifier.
		for (String k : idsByType.keySet()) {
			String[] ids = idsByType.get(k).toArray(new String[0]);
			ids = adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(ids);
			for (String id : ids) {
				entitiesMap.put(id, references.get(PLMIDAnalyser.getPhysicalID(id)));
			}
			Set<String> set = new HashSet<>();
			set.addAll(Arrays.asList(ids));
			plmIdsByType.put(PLMIDAnalyser.getTypeName(ids[0]), set);
		}
	}

	/**
	 * Creates the set on first use, so every set in the map holds at least one value.
	 */
	private void addMap(Map<String, Set<String>> map, String key, String value) {
		if (map.get(key) == null) {
			map.put(key, new HashSet<String>());
		}
		map.get(key).add(value);
	}

	/**
	 * Creates the child list on first use so parents with no children keep a null list.
	 */
	private void addInstanceInParent(EnoviaInstance child, EnoviaReference parent) {
		if (parent.instances == null) {
			parent.instances = new ArrayList<>();
		}
		parent.instances.add(child);
	}

	public static String getFollowRelationship() {
		return "Specification Structure,Sub Requirement,Derived Requirement";
	}
}
