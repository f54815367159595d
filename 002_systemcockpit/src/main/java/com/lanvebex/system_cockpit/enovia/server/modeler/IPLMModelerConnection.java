/*
 * Declares connection-entity operations a modeler supplies: creating one from a connection
 * template and physical id string, deleting one by entity definition, and listing a reference
 * entity's connection entities, each able to throw PLMxModelerException.
 */
package com.lanvebex.system_cockpit.enovia.server.modeler;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;

public interface IPLMModelerConnection {
	
	public PLMxConnectionEntity createPLMConnectionEntity(IPLMConnectionTemplate template, String physicalid) throws PLMxModelerException;
	
	public void deleteConnection(PLMxEntityDef entityDef) throws PLMxModelerException;
	
	public PLMxConnectionEntity[] getPredefineConnections(PLMxReferenceEntity refInstance) throws PLMxModelerException;
	
}
