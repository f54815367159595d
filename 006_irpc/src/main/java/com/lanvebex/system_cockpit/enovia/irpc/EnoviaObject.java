package com.lanvebex.system_cockpit.enovia.irpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * This is the base object for all others.
 *
 */
public class EnoviaObject {

    /**
     * the full path name of the object (or null)
     */
	public String stream = null;
    /**
     * the name of the object
     */
	public String name = "";
	 /**
     * the id of the object
     */
	public String id = "";
    /**
     * the description of the object
     */
	public String description = "";
    /**
     * the type of the object
     */
	public String type = "";
    /**
     * the direction of the object
     */
	public int direction = -1;
    /**
     * can be modified
     */
	public boolean canBeModified = true;

    /**
     * this is the list of semantic relations
     */
	public List<SemanticRelation> srs = new ArrayList<SemanticRelation>();
	
	/**
	 * list of attributes
	 */
	public List<EnoviaAttribute> attributes = new ArrayList<EnoviaAttribute>();
	
	/**
	 * Transient attributes, used in a temporary way
	 */
	public transient Map<String,String> transientAttributes=null;
	
	/**
	 * getter for name
	 * @return the name
	 */
    public String getName() { return name; }

    /**
     * setter for name
     * @param name
     */
    public void setName(String name) 
    {
    	this.name=name; 
    }
    
    /**
     * @return returns V_Name attribute or PLM_ExternalID if found, else the name
     */
    public String getTitle() {
    	
    	// Title order: V_Name, then PLM_ExternalID, then name. An attribute present with a null
    	// value is still returned.
    	EnoviaAttribute foundAttribute = findEnoviaAttribute(IRPCConstants.V_NAME);
    	if (foundAttribute == null)
    	{
    		foundAttribute = findEnoviaAttribute(IRPCConstants.PLM_EXTERNAL_ID);
    		if (foundAttribute == null)
    			return getName();
    	}
    	
		return foundAttribute.attributeValue;
	}

    /**
     * setter for title; Sets the V_Name attribute, or null when the title is null or empty
     * @param title
     */
    public void setTitle(String title) {
    	// Null and empty titles both store a V_Name attribute with a null value, which getTitle
    	// returns as null instead of falling back.
    	if (title==null || title.isEmpty())
    		setAttribute(IRPCConstants.V_NAME, null);
    		
    	else setAttribute(IRPCConstants.V_NAME, title);

	}
    
    public String getId() { return id; }
    
    public void setId(String id) {
    	this.id=id;
    }
    
    public String getDescription() { return description; }
    
    public void setDescription(String description) {

    	this.description = description;
    }
    

    
    public String getType() { return type; }
    
    public void setType(String type) {
    	this.type = type;
    }
    
    public int getDirection() { return direction; }
    
    public void setDirection(int direction) {
    	this.direction=direction;
    }
    
    /**
     * Default constructor
     */
	public EnoviaObject()
	{
		super();
	}

	/**
	 * constructor: builds object from another object
	 * @param object
	 */
	public EnoviaObject(EnoviaObject object)
	{
		// srs, canBeModified, stream and transientAttributes are not copied.
		description = object.getDescription();
		name = object.getName();
		id = object.getId();
		direction = object.getDirection();
		type = object.getType();
		// The attribute objects are shared, so setAttribute on the copy also changes the source's
		// matching attribute.
		attributes.addAll(object.attributes);
	}
 	
	/**
	 * @return the attribute found or null
	 */
	protected EnoviaAttribute findEnoviaAttribute(String attributeName)
	{
		for(EnoviaAttribute anAttribute : attributes) {
			
			// Throws NullPointerException if an attribute has a null name; the first match wins
			// when names repeat.
			if(anAttribute.attributeName.equals(attributeName)) {
				return anAttribute;
			}
		}
		return null;
	}
	
	/**
	 * @return the attribute value found or null
	 */
	public String findAttribute(String attributeName)
	{
		
		EnoviaAttribute foundAttribute = findEnoviaAttribute(attributeName);
		if (foundAttribute != null) {
			return foundAttribute.attributeValue;
		}
		
		return null;
	}



	/**
	 * @return the transient attribute value found or null
	 */
	public String findTransientAttribute(String key) {
		
		// Null also comes back when the key maps to null.
		if(transientAttributes!=null && transientAttributes.containsKey(key)) {
			return transientAttributes.get(key);
		}
		return null;
	}

	
	
	/**
	 * Set the attribute value if found, else add a new attribute
	 * @param attributeName
	 * @param attributeValue
	 */
	public void setAttribute(String attributeName, String attributeValue)
	{
		boolean bFound=false;
		// Only the first attribute with this name is updated; duplicates keep their old values.
		for(EnoviaAttribute anAttribute : attributes) {
			
			if(anAttribute.attributeName.equals(attributeName)) {
				bFound=true;
				anAttribute.attributeValue=attributeValue;
				break;
			}
		}
		
		if (!bFound)
			attributes.add(new EnoviaAttribute(attributeName, attributeValue));
	}

	
	/**
	 * Set the transient attribute value.
	 * @param key
	 * @param value
	 */
	public void setTransientAttribute(String key,String value) {

		if(transientAttributes==null) {
			transientAttributes=new HashMap<>();
		}
		transientAttributes.put(key, value);
	}

	
	/**
	 * equals: if this is an enovia object than use id to find
	 */
	@Override
	public boolean equals(Object anObject)
	{
		// A null id falls back to identity equality; two objects with equal ids are equal whatever
		// their subclass.
		if (!(anObject instanceof EnoviaObject) || (id==null)) {
			return super.equals(anObject);
		}
		
		EnoviaObject enoviaObject = (EnoviaObject)anObject;
		return (id.equals(enoviaObject.id));
	}
	
	/**
	 * hashcode: use id
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: the same id gives the same hash, and a null id gives 0.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * sets a new temporary ID
	 */
	public void newTempEnoviaPLMId() {
		// The TEMP prefix is what hasTempEnoviaPLMId looks for.
		id = "TEMP"+UUID.randomUUID().toString();
	}
	
	/**
	 * Returns if the object has a temporary id
	 * @return true if the id starts with TEMP
	 */
	public boolean hasTempEnoviaPLMId() {
		// Any id beginning with TEMP counts, not only ones made by newTempEnoviaPLMId.
		return (id!=null && id.startsWith("TEMP"));
	}

	 
}
