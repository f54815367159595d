/*
 * Deletes one implement-link connection, but only when the adapter already holds a modeler
 * session: it gets the implement-link authoring modeler, resolves the object's id to an entity,
 * reopens that entity and asks the modeler to delete it, then flags the adapter as modified on
 * success.
 */
package com.lanvebex.system_cockpit.enovia.server.delete;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.OpenEntityUtils;
import com.lanvebex.vplm.implementLinkAuthoring.interfaces.IVPLMImplementLinkAuthoring;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

public class VPLMImplementLinkDestructor implements IDelete {
	
	public void delete(EnoviaObject eo, BasicSwitchAdapter adapter) throws Exception {
        // Without a session the method returns silently and deletes nothing.
        if (adapter.session != null) 
        {
        	IVPLMImplementLinkAuthoring mod = (IVPLMImplementLinkAuthoring) adapter.getModeler(adapter.session,"com.lanvebex.vplm.ImplementLinkAuthoring.implementation.VPLMImplementLinkAuthoring");
        	PLMxEntityDef designImpLink = adapter.getPLMxEntityDef(eo.id);
        	// Entities of any other type are ignored, so nothing happens for ids that resolve to
        	// non-connection entities.
        	if(designImpLink!=null && designImpLink instanceof PLMxConnectionEntity)
        	{
        		// The connection is reopened by its PLM identifier through core access built from
        		// the adapter context, and that reopened instance is what the modeler deletes.
        		PLMxConnectionEntity[] res =mod.deleteImplementLink((PLMxConnectionEntity)OpenEntityUtils.openEntity(adapter.getCoreAccess(adapter.getContext()),designImpLink.getPLMIdentifier(),adapter)); 
        		// An empty result array counts as success; a null or non-empty result only prints
        		// a message and leaves hasPLMModification unchanged.
        		if(res!=null && res.length==0) {
        			adapter.hasPLMModification =true;
        		}else {
        			System.out.println("Destruction Impossible");
        		}
        	}
        }
	}
	
}
