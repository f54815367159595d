/*
 * Lists the implement-link connections of a reference entity as EnoviaConnection objects. It opens
 * a core modeler session from the adapter's context and stores it on the adapter, resolves the id,
 * asks the implement-link navigation modeler for the connections, and fills each connection's
 * object list from the paths of its semantic relations. The session is closed in a finally block,
 * and an id that does not resolve to a reference yields an empty list.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.implementLinkNav.interfaces.IVPLMImplementLinkNav;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityPath;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;

import java.util.ArrayList;
import java.util.List;

public class GetAllImplementLinkFrom extends AbstractModelGet implements IGetter, IModelerGet {
	
	@SuppressWarnings("deprecation")
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
		// Stored on the adapter, where other code such as the destructor reads adapter.session;
		// the field stays set after closeSession below.
		adapter.session = session;
		session.openSession();
		List<EnoviaObject> res = new ArrayList<>();
		try {
			PLMxEntityDef plmRef = adapter.getPLMxEntityDef(id);
			// A null entity or a non-reference entity fails this test, so the empty list is
			// returned.
			if(plmRef instanceof PLMxReferenceEntity) {
				PLMxReferenceEntity ref = (PLMxReferenceEntity)plmRef;
				IVPLMImplementLinkNav nav = (IVPLMImplementLinkNav) adapter.getModeler(session, "com.lanvebex.vplm.implementLinkNav.implementation.VPLMImplementLinkNav");
				PLMxConnectionEntity[] connections = nav.getILConnectionsFromReference(ref);
				for(PLMxConnectionEntity connection : connections) {
					EnoviaConnection connectionEO = new EnoviaConnection();
					// The id is the physical ID extracted from the PLM identifier, not the
					// identifier itself.
					connectionEO.id = PLMIDAnalyser.getPhysicalID(connection.getPLMIdentifier());
					connectionEO.type = connection.getPLMType();
					// The connection is added to the result before its objects are filled; the
					// list holds the same instance, so later additions still show.
					adapter.getTranslator().populateEnoviaObject(connectionEO, session, adapter);
					res.add(connectionEO);
					PLMxSemanticRelation[] loc_rels = connection.getRelations();
					if(loc_rels != null) {
			        for (PLMxSemanticRelation iSRel : loc_rels) {
			        	PLMxEntityDef path[] = iSRel.getPath();
			        	String[] fullPathIDs = null;
			        	// When a relation has no direct path, the entity path is used; its ID
			        	// strings are only read if its full path is null.
			        	if(path == null) {
			        		PLMxEntityPath entityIDPaths = iSRel.getEntityPath();
			        		if(entityIDPaths != null) {
			        			path = entityIDPaths.getFullPath();
			        			fullPathIDs = entityIDPaths.getFullPathIDs();
			        		}
			        	}
			            if(path != null) {
			            	for(PLMxEntityDef iEntity : path) {
			            		EnoviaObject eo = new EnoviaObject();
			            		eo.id = PLMIDAnalyser.getPhysicalID(iEntity.getPLMIdentifier());
			            		eo.type = iEntity.getPLMType();
			            		adapter.getTranslator().populateEnoviaObject(eo, session, adapter);
			            		// Objects from every relation of this connection are appended to
			            		// one list, in relation order.
			            		connectionEO.getConnectionObjects().add(eo);
			            	}
			            	// -1 means not yet set, so this records the list size after the first
			            	// relation that produced a path; e.g. paths of 3 then 2 entities give
			            	// 5 objects and a first-path count of 3.
			            	if (connectionEO.getNbObjectForFirstPath() == -1) {
			            		connectionEO.setNbObjectForFirstPath(connectionEO.getConnectionObjects().size());
			            	}
			            } else if(fullPathIDs != null) {
			            	for(String iIDs : fullPathIDs) {
			            		EnoviaObject eo = new EnoviaObject();
			            		eo.id = PLMIDAnalyser.getPhysicalID(iIDs);
			            		// Here the type comes from the identifier string, since no entity
			            		// object is available.
			            		eo.type = PLMIDAnalyser.getTypeName(iIDs);
			            		adapter.getTranslator().populateEnoviaObject(eo, session, adapter);
			            		connectionEO.getConnectionObjects().add(eo);
			            	}
			            	if (connectionEO.getNbObjectForFirstPath() == -1) {
			            		connectionEO.setNbObjectForFirstPath(connectionEO.getConnectionObjects().size());
			            	}
			            }
			        }
					}
				}
			}
		} finally {
			// Closed also when a call above throws.
			session.closeSession(true);
		}
		return res;
	}

}
