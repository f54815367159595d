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
	 * @return the entity of type typeName, PLM id plmId and the given attributes.
	 */
	public static PLMxEntityDef createEntity(String kind,
			String typeName, String plmId,
			Hashtable attributes) {
		return new PLMxEntityDef(plmId, typeName, attributes);
	}

}
