/*
 * Lists the models attached to a configured PLM object and returns each as an EnoviaObject of type
 * Model, filled in by the translator. get opens a modeler session on the adapter only when none is
 * set, and it closes only that session. needContextUtil uses the type behind an id to decide
 * whether the context utility is needed, and falls back to the base answer, true.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.List;

public class GetAllProducts extends AbstractModelGet implements IGetter, IModelerGet {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {		
		// Records whether the session below is created here, so the finally block closes only a
		// session this method opened and leaves a caller's session open.
		boolean internalSession = false;
		List<EnoviaObject> res = new ArrayList<EnoviaObject>();
		if(adapter.session==null) {
			adapter.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
			adapter.session.openSession();
			internalSession = true;
		}
		try {
			// Ids that are not PLM objects skip the lookup and give an empty list.
			if(adapter.isPLMObject(id)) {
				Oxid oxid = IdentificationServicesProvider.getOxidService().getOxidFromPid(adapter.getContext(), id);
				INavBusObject navBusObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(adapter.getContext(), oxid);
			
				// The id is turned into an Oxid, then a navigation object, then a configured
				// entity whose attached models are read; each element is cast to a model id
				// string.
				for(Object modelName : ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(adapter.getContext()).CreateConfiguredEntity(adapter.getContext(), navBusObject).getAttachedModels(adapter.getContext())) {
					EnoviaObject eo = new EnoviaObject();
					eo.id = (String)modelName;
					eo.type = "Model";
					// The translator fills the remaining fields using the adapter's session.
					adapter.getTranslator().populateEnoviaObject(eo, adapter.session, adapter);
					res.add(eo);
				}		
			}
		} finally {
			// Also reached when anything above throws, so a session opened here is closed on failure.
			if(internalSession) {
				adapter.session.closeSession(true);
			}	
		}
		return res;
	}
	
	@Override
	public boolean needContextUtil(String id, BasicSwitchAdapter adapter) {
		// A null or empty id uses the base answer, true.
		if(id!=null && !"".equals(id)) {
			try {
				// The M1 id is converted to a PLM id to read its type name; CBP types need no
				// context utility and all other types do.
				String type = PLMIDAnalyser.getTypeName(adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[]{id})[0]);
				return !PLMDictionaryServices.isCBPType(type);
			}catch(Exception e) {
				// Any failure in the conversion or the type lookup falls back to true.
				return super.needContextUtil(id, adapter);
			}
		}else {
			return super.needContextUtil(id, adapter);
		}
	}

}
