package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * An attribute that also carries its type as a string.
 *
 */
public class EnoviaAttributeWithType  extends EnoviaAttribute {
	/**
	 * the type of the attribute, as a string.
	 */
	private String strType = "";
	
	/**
	 * constructor
	 */
	public EnoviaAttributeWithType() {}
	
	/**
	 * constructor
	 * @param anAttributeName the attribute name
	 * @param anAttributeValue the attribute value
	 * @param strType the attribute type
	 */
	public EnoviaAttributeWithType(String anAttributeName, String anAttributeValue, String strType) {
		// Name and value are stored by the parent constructor; only the type string is kept here.
		super(anAttributeName, anAttributeValue);
		this.strType = strType;
	}
	
	/**
	 * Getter
	 * @return the attribute type
	 */
	public String getType() { return strType; }
		
	/**
	 * Setter
	 * @param type the attribute type
	 */
	public void setType(String type) { 
		// Null is accepted and getType then returns null instead of the default empty string.
		strType = type; 
		}
}
