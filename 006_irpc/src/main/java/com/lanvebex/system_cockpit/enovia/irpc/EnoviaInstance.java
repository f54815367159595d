package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * 
 * this is an instance.
 *
 */
public class EnoviaInstance extends EnoviaObject {

	/**
	 * constructor
	 */
	public EnoviaInstance()
	{
		super();
	}
	
	/**
	 * constructor
	 * @param object the object to copy information from
	 */
	public EnoviaInstance(EnoviaObject object)
	{
		super(object);
	}

	//For instances, the title of the object is the value of the PLM_ExternalID attribute
	@Override
	public String getTitle() {
		
		// PLM_ExternalID comes first; if it is missing, the base order V_Name, PLM_ExternalID,
		// name applies.
		EnoviaAttribute attribute = findEnoviaAttribute(IRPCConstants.PLM_EXTERNAL_ID);
		if(attribute != null)
		{	
			return attribute.attributeValue;
		}
		return super.getTitle();
	}
	
	@Override
	public void setTitle(String title) {
		// Writes PLM_ExternalID, not V_Name, so getTitle returns what was set.
		setAttribute(IRPCConstants.PLM_EXTERNAL_ID, title);
	}
	
	
	/**
	 * Set by EnoviaReference.addInstance.
	 */
	public EnoviaReference parentReference = null;
	public EnoviaReference ref = null;
	
	//Information filled for structure effectivity, when requested
	public String xmlEffectivity = null;
}
