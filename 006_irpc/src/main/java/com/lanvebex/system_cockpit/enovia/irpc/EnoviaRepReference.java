package com.lanvebex.system_cockpit.enovia.irpc;

/**
 * 
 * this is a representation reference.
 *
 */
public class EnoviaRepReference extends EnoviaReference {
	
	/**
	 * Constructor
	 */
	public EnoviaRepReference()
	{
		super();
	}
	
	/**
	 * constructor; the copy gets a new temporary id
	 * @param object the object to copy info from
	 */
	public EnoviaRepReference(EnoviaObject object)
	{
		super(object);
		// Replaces the id copied from the source, so the copy is not equal to its source.
		newTempEnoviaPLMId();	
	}
	
	public EnoviaReference ref = null;
	public String format = null;
	public String discipline = null;
	
}
