package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * 
 * this is a port.
 *
 */
public class EnoviaPort extends EnoviaObject {

	public EnoviaPort() {
		super();
	}

	/**
	 * constructor
	 * @param object
	 */
	public EnoviaPort(EnoviaObject object)
	{
		super(object);
	}

	//For ports, the title of the object is the value of the PLM_ExternalID attribute
	@Override
	public String getTitle() {
		
		// PLM_ExternalID comes first, as for instances.
		EnoviaAttribute attribute = findEnoviaAttribute(IRPCConstants.PLM_EXTERNAL_ID);
		if(attribute != null)
		{	
			return attribute.attributeValue;
		}
		return super.getTitle();
	}
	
	@Override
	public void setTitle(String title) {
		setAttribute(IRPCConstants.PLM_EXTERNAL_ID, title);
	}
	/**
	 * the id of the flow instance linked to this port
	 */
	public String flowInstanceId = null;
	
	/**
	 * Not set by any code here.
	 */
	public EnoviaReference parentRef = null;
}
