/*
 * Loads the connections between a PLM reference and functional references and returns them as a
 * flat list. A fresh modeler session is opened and set on the adapter, and the reference is opened
 * from its M1 id. A FunctionalReferenceLoader then fills the given reference together with three
 * maps. The translator populates objects from two of those maps before the session is closed.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.system_cockpit.enovia.server.loader.FunctionalReferenceLoader;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Returns the connections between a PLM reference and functional references
 *
 */
public class GetFFunction_Connections extends AbstractModelGet implements IGetter, IModelerGet {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		List<EnoviaObject> list = new ArrayList<EnoviaObject>();
		EnoviaReference res = new EnoviaReference();
		// A new session is always opened here, replacing any session already set on the adapter.
		PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
		session.openSession();
		adapter.session = session;
		
		try {
			PLMxReferenceEntity ref = getPLMRef(session, id, adapter);
		
			// Scratch maps filled by the loader; entriesMap is not read after the call, while the
			// function-reference and connection maps are passed to the translator.
			HashMap entriesMap = new HashMap();
	    	HashMap fRefMapping = new HashMap();
	    	HashMap connectionMapping = new HashMap();
		
			FunctionalReferenceLoader frefLoader = new FunctionalReferenceLoader(adapter); 
			frefLoader.internal_loadConnections(res, session, ref, entriesMap, fRefMapping, connectionMapping);
		
			// The translator fills the objects held in the two mapping maps.
			adapter.getTranslator().populateEnoviaObjectsFromMap(fRefMapping, connectionMapping, adapter);
		} finally {
			// Closed before the result is built, also when loading throws; connections remain
			// null when none were found, giving an empty list.
			session.closeSession(false);
		}
		if(res.connections!=null) {
			list.addAll(res.connections);
		}

		return list;
	}



	/**
	 * Converts the M1 id to a PLM id through the session's core access and opens the entity
	 * through OpenEntityUtils.
	 */
	protected PLMxReferenceEntity getPLMRef(PLMCoreModelerSession session, String id, BasicSwitchAdapter adapter)
			throws PLMxModelerException, Exception {
		IPLMxCoreAccess access = session.getVPLMAccess();
		// The cast throws ClassCastException when the opened entity is not a PLMxReferenceEntity.
		return (PLMxReferenceEntity) OpenEntityUtils.openEntity(access, access.convertM1IDinPLMID(new String[] {id})[0], adapter);
	}
}
