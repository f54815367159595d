package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * This represents an attribute.
 *
 */
public class EnoviaAttribute {

	/**
	 * Is this a custo attribute
	 */
	public boolean isCusto = false;
	
	/**
	 * the name of the attribute
	 */
	public String attributeName = "";
	/**
	 * the attribute value
	 */
	public String attributeValue = "";

	/**
	 * @deprecated the type of the attribute
	 */
	@Deprecated
	private Class<?> attributeType = null;
	
	/**
	 * constructor
	 */
	public EnoviaAttribute() {
		
	}
	
	/**
	 * constructor
	 * 
	 * @param anAttributeName the attribute name
	 * @param anAttributeValue the attribute value
	 */
	public EnoviaAttribute(String anAttributeName, String anAttributeValue) {
		// The values are stored as given, including null; toString then prints "null" for them.
		attributeName = anAttributeName;
		attributeValue = anAttributeValue;
	}
	
	 @Override
	    public String toString() {
	        // Output is name=value with no escaping, so an "=" inside the name makes it ambiguous.
	        return attributeName + "=" + attributeValue;
	    }
}
