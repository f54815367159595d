package com.lanvebex.system_cockpit.vplm.modeler.entity;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import java.util.Hashtable;

/**
 * Factory for PLM entities.
 */
public class PLMEntityFactory {
	
	/**
	 * Stub factory; creates no entity.
	 * 
	 * @return always null.
	 */
	public static PLMxEntityDef createEntity(String portType,
			String portDef, String interfaceName,
			Hashtable inParams) {
		return null;
	}

}
