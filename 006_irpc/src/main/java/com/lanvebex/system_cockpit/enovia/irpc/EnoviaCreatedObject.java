package com.lanvebex.system_cockpit.enovia.irpc;

/**
 *  This class is used to return a created object to the client,
 *  together with the id the object had before.
 *
 */
public class EnoviaCreatedObject {

	/**
	 * The created object
	 */
	public EnoviaObject createdObject = null;
	
	/**
	 * The id before creation, so the client can map it to the new id.
	 */
	public String oldId = null;

	public String getId() {
		// Throws NullPointerException while createdObject is still null.
		return createdObject.getId();
	}
	
	public String getType() {
		return createdObject.getType();
	}
	
}
