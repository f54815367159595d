package com.lanvebex.system_cockpit.enovia.irpc;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * this is a reference.
 *
 */
public class EnoviaReference extends EnoviaObject {
	
	public EnoviaReference(EnoviaObject object)
	{
		super(object);
		// Only this constructor creates the lists; the no-argument one leaves all four null.
		instances = new ArrayList<EnoviaInstance>();
		connections = new ArrayList<EnoviaConnection>();	
		ports = new ArrayList<EnoviaPort>();		//for Logical Components
		products = new ArrayList<EnoviaObject>();	//for Logical Components
	}
	
	/**
	 * constructor
	 */
	public EnoviaReference() {
		// The lists stay null; addInstance and addConnection create theirs on first use, while
		// ports and products do not.
		super();
	}

	/**
	 * all connections tied to this reference
	 */
	public List<EnoviaConnection> connections = null;
	
	/**
	 * all instances tied to this reference
	 */
	public List<EnoviaInstance> instances = null;

	/**
	 * ports of this reference
	 */
	public List<EnoviaPort> ports = null;

	/**
	 * products of this reference
	 */
	public List<EnoviaObject> products = null;
	
	/**
	 * add instance to this object
	 * @param instance the instance to be added
	 */
	public void addInstance(EnoviaInstance instance)
	{
		if(instances==null) instances = new ArrayList<EnoviaInstance>();
		instances.add(instance);
		// Sets the back link, so an instance added to a second reference points only to the last
		// one.
		instance.parentReference = this;
	}
	
	/**
	 * add connection to this object
	 * @param connection the connection to be added
	 */
	public void addConnection(EnoviaConnection connection)
	{
		if(connections==null) connections = new ArrayList<EnoviaConnection>();
		connections.add(connection);
		// Sets the back link that EnoviaConnection.parentRef holds.
		connection.parentRef = this;
	}

	//For references, the title of the object is the value of the V_Name attribute
	@Override
	public String getTitle() {
		
		// Same result as the base order when V_Name is set.
		EnoviaAttribute attribute = findEnoviaAttribute(IRPCConstants.V_NAME);
		if(attribute != null)
		{	
			return attribute.attributeValue;
		}
		return super.getTitle();
	}
	

}
