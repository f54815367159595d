/*
 * Holds the dictionary type name that PlmHelper uses as its default implement link type.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

public interface PlmConstants {
	public final static String RFLPLM_IMPLEMENT_CONNECTION = "RFLPLMImplementConnection";

}
