/*
 * Lists the configuration options reached from an object through the Configuration Options
 * relationship, each with description, name and physical id, and lets the translator fill them in.
 * A modeler session is opened only when the adapter has none, and only that session is closed
 * afterwards.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Iterator;
import java.util.List;

public class GetOption implements IGetter {

	@Override
public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		
		// Placeholders in order: the object id, the relationship name, the three selects, and | as
		// the dump separator.
		String optionsQuery="expand bus $1 from rel $2 select bus $3 $4 $5 dump $6";		
		// The expand output is parsed into objects using the utility's expand delimiter.
		List<EnoviaObject> res = EnoviaObjectUtils.getEnoviaObjects(MqlUtil.mqlCommand(adapter.getContext(), optionsQuery,new String[] {id,"Configuration Options","description","name","physicalid","|"}),EnoviaObjectUtils.getExpandDelimiter(), null);						
		EnoviaObject enoviaObj = null;
		
		// Records whether the session was created here, so a caller's session stays open.
		boolean internalSession = false;
		if(adapter.session==null) {
			adapter.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
			adapter.session.openSession();
			internalSession = true;
		}	
		
		try {
			Iterator<EnoviaObject> i = res.iterator();
			while (i.hasNext()) {	
				enoviaObj = i.next();
				adapter.getTranslator().populateEnoviaObject(enoviaObj, adapter.session, adapter);
			}
		} finally {
			// Also reached when populating throws, so a session opened here is closed on failure.
			if(internalSession) {
				adapter.session.closeSession(true);
			}
		}
		
		return res;
	

	}


}
