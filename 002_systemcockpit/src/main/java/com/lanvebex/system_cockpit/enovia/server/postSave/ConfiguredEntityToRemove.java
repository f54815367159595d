/*
 * Detaches a given list of models from a configured object found by its PLM identifier, marking
 * hasChange when it does so.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;

import java.util.List;

public class ConfiguredEntityToRemove extends HasChangeEntity {

	private String plmRefId=null;
	private List<String> modelsToRemove =null;

	public ConfiguredEntityToRemove(String plmRefId, List<String> modelsToRemove){
		this.plmRefId=plmRefId;
		this.modelsToRemove=modelsToRemove;
	}

	protected  void save(BasicSwitchAdapter adapter) throws Throwable{

		if(adapter.session!=null) {
			// The lookup is by PLM id, matching the identifier that ConfiguredEntity queues for
			// removal, not by physical id.
			Oxid oxidFromPLMId = IdentificationServicesProvider.getOxidService().getOxidFromPLMId(adapter.getContext(), plmRefId);
			INavBusObject navBusObj = NavigationServicesProvider.getNavBusProvider().createNavBusObject(adapter.getContext(), oxidFromPLMId);
		 	IConfiguredEntity navbusObj= ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(adapter.getContext()).CreateConfiguredEntity(adapter.getContext(), navBusObj);

			// An empty list skips the detach call and leaves hasChange false; a null list fails
			// here.
			if(modelsToRemove.size()>0)
			{
				navbusObj.detachModels(adapter.getContext(), modelsToRemove);
				this.setHasChange(true);
			}

		}

	}
}
