package com.lanvebex.system_cockpit.enovia.irpc;

import java.util.HashMap;
import java.util.Map;

/**
 * This is an extension of EnoviaAttributeWithType
 * that also holds a map of properties.
 *
 */


public class EnoviaCustoAttribute extends EnoviaAttributeWithType  {
	
	
	/**
	 * Created once and never replaced; callers change it through getProperties.
	 */
	private Map<String,String> properties = new HashMap<>();

	
	/**
	 * constructor
	 */
	public EnoviaCustoAttribute() {
		super();
	}
	
	/**
	 * constructor
	 * @param anAttributeName the attribute name
	 * @param anAttributeValue the attribute value
	 * @param type the attribute type
	 */
	public EnoviaCustoAttribute(String anAttributeName, String anAttributeValue, String type) {
		super(anAttributeName, anAttributeValue, type);
	}
	
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
