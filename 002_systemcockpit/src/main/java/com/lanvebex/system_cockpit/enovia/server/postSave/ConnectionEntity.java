/*
 * Holds the template step shared by the logical and functional connection savers: it builds a
 * connection template for the part and reference in a context taken from the authoring modeler,
 * and sets the given attributes on it.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import java.util.Hashtable;

public class ConnectionEntity extends HasChangeEntity {

	protected IPLMConnectionTemplate getOrCreateTemplate(BasicSwitchAdapter adapter,IPLMCoreAbstractModeler authoring,EnoviaObject castedPart,PLMxReferenceEntity plmRef,Hashtable atts) throws Throwable {
		IPLMTemplateContext ctx= adapter.getTemplateContextFromModeler(authoring);
		IPLMConnectionTemplate template=(IPLMConnectionTemplate) adapter.getOrCreateTemplate(castedPart, plmRef, null, ctx).getTemplate();
		template.setAttributes(atts);
		// The context is closed before returning, and only the template is handed back to the
		// caller.
		ctx.close();
		return template;
	}


}
