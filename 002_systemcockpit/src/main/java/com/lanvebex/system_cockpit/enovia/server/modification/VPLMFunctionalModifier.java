/*
 * Updates attributes of functional entities by passing the functional authoring provider's
 * attribute services, built from the adapter's session, to the shared modifyAttributes, which runs
 * the update in one transaction and aborts it on any exception.
 */
package com.lanvebex.system_cockpit.enovia.server.modification;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMModify;
import com.lanvebex.vplm.functionalAuthoring.interfaces.VPLMFunctionalAuthoringProvider;

/**
 * Functional Extension to IPLMModify
 * We handle Functional Entities
 */
public class VPLMFunctionalModifier extends VPLMBasicModifier implements IPLMModify {


	@Override
	public void modify(final BasicSwitchAdapter adapter, final EnoviaObject object) throws Exception {
		super.modifyAttributes(new VPLMFunctionalAuthoringProvider(adapter.session).getAttributesManagementServices(), adapter, object);
	}

}
