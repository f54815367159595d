package com.lanvebex.system_cockpit.enovia.server;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.matrixone.apps.domain.util.ContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class OpenEntityUtils {

	/**
	 * Open vplm entity from its plm ID
	 * @param ent : input access session
	 * @param plmid : input id
	 * @return return the vplm entity definition matching the input or null
	 * @throws Exception  : exception can be raised
	 */
	public static PLMxEntityDef openEntity(IPLMxCoreAccess ent, String plmid, BasicSwitchAdapter evaluator) throws Exception {
		PLMxEntityDef rep = null;
		try {
			ContextUtil.startTransaction(evaluator.getContext(), true);
			try {
				PLMxJResultSet result = ent.getProperties(plmid);
				if (result!=null) {
					// Only the first row is used; with no row the result is null.
					if (result!=null && result.next())
						rep = result.extractEntityFromRow();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			ContextUtil.commitTransaction(evaluator.getContext());
			return rep;
		} catch (Exception e) {
			ContextUtil.abortTransaction(evaluator.getContext());
			throw e;
		}
	}

	/**
	 * Open vplm entity from array of plm ID
	 * @param ent : input access session
	 * @param plmids : input ids
	 * @return return an array of the vplm entity definitions found, in the input id order
	 * @throws Exception : exception can be raised
	 */
	public static PLMxEntityDef[] openEntities(IPLMxCoreAccess ent, String [] plmids, BasicSwitchAdapter evaluator) throws Exception {
		List<PLMxEntityDef> result = new ArrayList<>();
		List<String> list = new ArrayList<>(Arrays.asList(plmids));
		Collection<List<String>> groupByType = PLMIDAnalyser.groupByType(list);
		for (List<String> l : groupByType) {
			if ((null == l) || (0 == l.size())) {
				continue;
			}
			String [] array = l.toArray(new String[l.size()]);
			try {
				ContextUtil.startTransaction(evaluator.getContext(), true);
				PLMxJResultSet resultSet = ent.getProperties(array);
				if(null != resultSet) {
					while(resultSet.next()) {
						PLMxEntityDef extract = resultSet.extractEntityFromRow();
						if(null != extract) {
							result.add(extract);
						}
					}
				}
				ContextUtil.commitTransaction(evaluator.getContext());
			}catch (Exception e) {
				ContextUtil.abortTransaction(evaluator.getContext());
				throw e;
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		List<String> resultKeys = new ArrayList<>();
		for (PLMxEntityDef def : result) {
			resultKeys.add(def.getPLMIdentifier());
		}
		List<PLMxEntityDef> resultOrdered = new ArrayList<>();
		for (String key : list) {
			// An input id with no matching result is skipped, so the found entities are returned.
			int index = resultKeys.indexOf(key);
			if (index >= 0)
				resultOrdered.add(result.get(index));
		}
		return resultOrdered.toArray(new PLMxEntityDef[resultOrdered.size()]);
	}



	public static PLMxReferenceEntity openEntityWithInstance(IPLMxCoreAccess ent, boolean deeply, PLMxReferenceEntity entity) throws PLMxModelerException  {
		List<String> closure = null;
		return ent.getChildrenInstances(entity, closure, deeply);
	}

	/**
	 * The PLM id is inserted into the query text as is, and the type name derived from it selects
	 * the table.
	 */
	public static PLMxEntityDef getSemanticRelation(IPLMxCoreAccess ent, String plmid) throws PLMxModelerException {
		StringBuffer sb = new StringBuffer();
		String type = PLMIDAnalyser.getTypeName(plmid);
		sb.append("SELECT T0.PLMID, T0.V_PathRelations FROM ");
		sb.append(type);
		sb.append(" T0 WHERE ");
		sb.append("T0.PLMID IN [");
		sb.append(plmid);
		sb.append("];");
		// Arguments false, 0 and -1 are passed through unchanged; only the first row is read.
		PLMxJResultSet result = ent.searchRefOrRep(sb.toString(), false, 0, -1);
		PLMxEntityDef rep = null;
		if (result != null && result.next())
			rep = result.extractEntityFromRow();
		return rep;

	}

	public static PLMxEntityDef getSemanticRelationForPLMConnection(IPLMxCoreAccess ent, String plmid) throws PLMxModelerException {
		StringBuffer sb = new StringBuffer();
		String type = PLMIDAnalyser.getTypeName(plmid);
		sb.append("SELECT T0.PLMID, T0.V_SRs FROM ");
		sb.append(type);
		sb.append(" T0 WHERE ");
		sb.append("T0.PLMID IN [");
		sb.append(plmid);
		sb.append("];");
		PLMxJResultSet result = ent.search(sb.toString(), false, 0, -1);
		PLMxEntityDef rep = null;
		if (result != null && result.next())
			rep = result.extractEntityFromRow();
		return rep;
	}


}
