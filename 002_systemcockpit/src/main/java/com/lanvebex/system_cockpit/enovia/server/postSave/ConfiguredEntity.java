/*
 * Brings the models attached to a configured object in line with a wanted list of product ids.
 * save resolves the entity definition for refid and only goes on when one exists; addProducts then
 * reads the attached models, attaches the wanted ids that are missing, and hands the attached ids
 * that are not wanted to the adapter's post saver under the entity's PLM identifier. It also turns
 * on the features criterion when it is off. hasChange becomes true whenever models are attached or
 * the criterion is enabled.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.ArrayList;
import java.util.List;

public class ConfiguredEntity extends HasChangeEntity {

	public String refid = null;

	public ConfiguredEntity(String refid, List<String> productsIds) {
		super();
		this.productsIds = productsIds;
		this.refid = refid;
	}

	/**
	 * This field is the list passed to the constructor, so the removal in addProducts also shrinks
	 * the caller's list.
	 */
	public List<String> productsIds = new ArrayList<String>();

	protected void save(BasicSwitchAdapter adapter) throws Exception {
		PLMxEntityDef plMxEntityDef = adapter.getPLMxEntityDef(refid);
		if (plMxEntityDef != null) {
			addProducts(adapter, productsIds, plMxEntityDef.getPLMIdentifier());
		}
	}
	
	private void addProducts(BasicSwitchAdapter adapter, List<String> productsIds, String plmRef)
			throws PLMxModelerException, Exception
	{
		// Without a session nothing is read or written, and hasChange stays false.
		if(adapter.session!=null) {
			
			// The object is looked up by refid as a physical id, while plmRef is only used to key
			// the removal request.
			Oxid oxidFromPid = IdentificationServicesProvider.getOxidService().getOxidFromPid(adapter.getContext(), refid);
			INavBusObject navBusObj = NavigationServicesProvider.getNavBusProvider().createNavBusObject(adapter.getContext(), oxidFromPid);
		 	IConfiguredEntity navbusObj= ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(adapter.getContext()).CreateConfiguredEntity(adapter.getContext(), navBusObj);
		 	List<String> attachedModels=navbusObj.getAttachedModels(adapter.getContext());
		 	List<String> attachedModelsTmp=new ArrayList<>();
			List<String> attachedModelsTmp2=new ArrayList<>();
		 	for(String attachedModel:attachedModels)
		 	{
		 		attachedModelsTmp.add(attachedModel);
				attachedModelsTmp2.add(attachedModel);
		 	}
			List<String> productsIdsTmp=new ArrayList<>();
			// The copy keeps the full wanted list, so the stale set is computed before productsIds
			// is trimmed; with attached [A,B] and wanted [B,C], A is queued for removal and only C
			// is attached.
			productsIdsTmp.addAll(productsIds);
			attachedModelsTmp2.removeAll(productsIdsTmp);
			productsIds.removeAll(attachedModelsTmp);
			if(!productsIds.isEmpty()) {
				navbusObj.attachModels(adapter.getContext(), productsIds);
				this.setHasChange(true);
			}


			if(attachedModelsTmp2.size()>0) {
			  // Detaching is deferred to the post saver rather than done here.
			  adapter.getPostSaver().addConfiguredEntitiesToRemove(plmRef, attachedModelsTmp2);
			}


			if(!navbusObj.isCriteriaEnabled(adapter.getContext(),ConfigurationConstants.Criteria.FEATURES)) {
				List<String> toEnable=new ArrayList<>();
				toEnable.add(ConfigurationConstants.Criteria.FEATURES);
				navbusObj.enableCriterias(adapter.getContext(), toEnable);
				this.setHasChange(true);
			}
		}
	}

}
