package com.lanvebex.system_cockpit.vplm.modeler.entity;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import java.util.Hashtable;

/**
 * Factory for PLM entities.
 */
public class PLMEntityFactory {
	
	/**
	 * Builds the entity of a CBP object ("Class") or connection ("RelationClass").
	 * 
	 * @return the entity of type portDef, PLM id interfaceName and attributes inParams.
	 */
	public static PLMxEntityDef createEntity(String portType,
			String portDef, String interfaceName,
			Hashtable inParams) {
		return new PLMxEntityDef(interfaceName, portDef, inParams);
	}

}
