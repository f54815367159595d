package com.lanvebex.system_cockpit.connector.enovia.common;

/**
 * Interface for VPLM clients
 *
 */
public interface VPLMClient {

	/**
	 * Send a BSF message to the client.
	 * 
	 * @param o                 the companion object required for the request to be
	 *                          evaluated
	 * @param function          the BSF function to be evaluated
	 * @return result of the VPM method
	 * @throws EnoviaException
	 */
	String evalVPLM(Object o, String function) throws EnoviaException;
}
