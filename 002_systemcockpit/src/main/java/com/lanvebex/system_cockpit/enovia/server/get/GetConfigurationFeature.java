/*
 * Finds the configuration features of the product reached from an object through its Main Product
 * relationship. One MQL call prints the product's physical id. A second expands that product over
 * Configuration Features, selecting description, name and physical id. The parsed objects are then
 * filled by the translator inside a modeler session, which is opened here only when the adapter
 * has none.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.EnoviaObjectUtils;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetConfigurationFeature implements IGetter {
	

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		
		String featuresQuery="expand bus $1 from rel $2 select bus $3 $4 $5 dump $6 ";
		
		String parentProductId= MqlUtil.mqlCommand(adapter.getContext(), "print bus $1 select $2 dump $3", new String[] {id,"from[Main Product].to.physicalid","|"});		

		// Without a main product the output is empty, so an empty immutable list is returned and
		// no session is opened.
		if(!"".equals(parentProductId)) {
			// Several products come back joined by |, and the last one is used; for example
			// "p1|p2" gives p2.
			String[] productIds = parentProductId.split("\\|");
			if(productIds.length>1) {
				parentProductId = productIds[productIds.length-1];
			}			
			// Rows are split with the utility's expand delimiter into EnoviaObjects.
			List<EnoviaObject> res = EnoviaObjectUtils.getEnoviaObjects(MqlUtil.mqlCommand(adapter.getContext(), featuresQuery,new String[] {parentProductId,"Configuration Features","description","name","physicalid","|"}),EnoviaObjectUtils.getExpandDelimiter(), null);						
			EnoviaObject enoviaObj = null;
			
			// Tracks ownership of the session so a caller's session is left open.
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
		}else {
			return Collections.emptyList();
		}
		
	}


}
