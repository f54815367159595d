/*
 * Builds a variant model tree in three expand passes inside one modeler session. The root is
 * expanded along main-product relationships, then each of its direct child references is expanded
 * along configuration relationships, and then again along derived relationships. Each pass feeds
 * EnoviaObjectUtils.createHierachy and is followed by a translator populate call. plmIdsByType and
 * entitiesMap are cleared between passes so that each populate call covers only the newest pass,
 * while instNodes keeps growing across all three. The session is closed in a finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.loader;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VariantModelLoader implements ILoader {

	@Override
	public EnoviaObject load(String id, String follow, BasicSwitchAdapter adapter) throws Exception {
		final PLMCoreModelerSession plmSession = PLMCoreModelerSession
				.getPLMCoreModelerSessionFromContext(adapter.getContext());
		plmSession.openSession();

		try {
			// One template serves all three passes, with only the start id and the relationship
			// list changing; the last argument supplies the "|" separator.
			String expandCommand = "expand bus $1 from rel $2 recurse to all select rel $3 $4 select bus $5 $6 dump $7";
			String relString = getFollowRelationship();
			String sType = "type";
			String sPhysicalId = "physicalid";

			String response = MqlUtil.mqlCommand(adapter.getContext(), expandCommand, id, relString, sType, sPhysicalId,
					sType, sPhysicalId, "|");

			EnoviaReference mainRef = new EnoviaReference();

			Map<String, Set<String>> plmIdsByType = new HashMap<>();
			Map<String, EnoviaObject> entitiesMap = new HashMap<>();
			Map<String, EnoviaObject> instNodes = new HashMap<>();
			EnoviaObjectUtils.createHierachy(mainRef, response, entitiesMap, plmIdsByType, adapter, instNodes, true);
			adapter.getTranslator().populateEnoviaObjects(entitiesMap, plmIdsByType, plmSession, adapter);
			// Clearing here means the next populate call handles only objects added by the second
			// pass.
			plmIdsByType.clear();
			entitiesMap.clear();
			// Only the root's direct children are expanded further; deeper references from the
			// first pass are not.
			for (EnoviaInstance eInst : mainRef.instances) {
				EnoviaReference newRef = eInst.ref;
				if (newRef != null) {
					String followSubRelation = getFollowSubRelationship();
					String sResponse = MqlUtil.mqlCommand(adapter.getContext(), expandCommand, newRef.id, followSubRelation,
							sType, sPhysicalId, sType, sPhysicalId, "|");
					// An empty response leaves that child unchanged, for example a product with no
					// configuration data.
					if (!sResponse.isEmpty()) {
						EnoviaObjectUtils.createHierachy(newRef, sResponse, entitiesMap, plmIdsByType, adapter, instNodes,
								true);
					}
				}
			}
			adapter.getTranslator().populateEnoviaObjects(entitiesMap, plmIdsByType, plmSession, adapter);
			plmIdsByType.clear();
			entitiesMap.clear();
			// The same children are expanded a third time, this time along the derived
			// relationships.
			for (EnoviaInstance eInst : mainRef.instances) {
				EnoviaReference newRef = eInst.ref;
				if (newRef != null) {
					String followMainDerivedRelation = getFollowMainDerivedRelationship();
					String sResponse = MqlUtil.mqlCommand(adapter.getContext(), expandCommand, newRef.id,
							followMainDerivedRelation, sType, sPhysicalId, sType, sPhysicalId, "|");
					if (!sResponse.isEmpty()) {
						EnoviaObjectUtils.createHierachy(newRef, sResponse, entitiesMap, plmIdsByType, adapter, instNodes,
								true);
					}
				}
			}
			adapter.getTranslator().populateEnoviaObjects(entitiesMap, plmIdsByType, plmSession, adapter);

			return mainRef;
		} finally {
			plmSession.closeSession(true);
		}
	}

	/**
	 * Relationships for the first pass, starting from the root.
	 */
	public static String getFollowRelationship() {
		return "Main Product,Products";
	}

	/**
	 * Relationships for the second pass over each child product.
	 */
	public static String getFollowSubRelationship() {
		return "Configuration Features,Product Configuration,Configuration Options,Selected Options";
	}

	/**
	 * Relationships for the third pass over each child product.
	 */
	public static String getFollowMainDerivedRelationship() {
		return "Main Derived,Derived";
	}
}
