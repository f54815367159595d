package com.lanvebex.system_cockpit.enovia.irpc;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * this is a connection.
 *
 */
public class EnoviaConnection extends EnoviaObject{

	/**
	 * -1 is the value until setNbObjectForFirstPath is called.
	 */
	int nbObjectForFirstPath = -1;
	List<EnoviaObject> connectionObjects = new ArrayList<>();
	String roleName = null;
	
	/**
	 * constructor
	 * @param object the object where the info should be copied from
	 */
	public EnoviaConnection(EnoviaObject object)
	{
		super(object);
	}

	/**
	 * constructor
	 */
	public EnoviaConnection() {
		super();

	}
	
	/** 
	 * @return the number of objects for the first path
	 */
	public int getNbObjectForFirstPath() {
		return nbObjectForFirstPath;
	}

	/**
	 * @param nbObjectForFirstPath the number of objects for the first path
	 */
	public void setNbObjectForFirstPath(int nbObjectForFirstPath) {
		this.nbObjectForFirstPath = nbObjectForFirstPath;
	}

	/**
	 * @return the connected objects
	 */
	public List<EnoviaObject> getConnectionObjects() {
		return connectionObjects;
	}

	/**
	 * @param connectionObjects the connected objects
	 */
	public void setConnectionObjects(List<EnoviaObject> connectionObjects) {
		// The given list is stored as is, so later changes by the caller show through
		// getConnectionObjects.
		this.connectionObjects = connectionObjects;
	}
	
	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	
	//For connections, the title is the attribute V_Name
	@Override
	public String getTitle() {
		// Null here means the attribute is missing; an attribute present with a null value also
		// returns null and falls back as well.
		String title = findAttribute(IRPCConstants.V_NAME);
		if (title == null) {
			return super.getTitle();	//No V_Name attribute, so call super.getTitle to retrieve the name. 
		}
		return title;
	}
	
	@Override
	public void setTitle(String title) {
		// Unlike the base class, an empty title is stored as is rather than turned into null.
		setAttribute(IRPCConstants.V_NAME, title);
	}
	
	/**
	 * Set by EnoviaReference.addConnection.
	 */
	public EnoviaReference parentRef = null;
}
