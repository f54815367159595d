package com.lanvebex.system_cockpit.connector.enovia.common;

import java.io.IOException;

/**
 * Common view of a parsed TCL value. It is either a string or an array, so exactly one of isString
 * and isArray returns true.
 */
public interface TclObject {
	
	boolean isString();
	
	boolean isArray();
	
	/**
	 * @return string's length or the number of elements of an array.
	 */
	int size();

	/**
	 * @return string representation without bracket for single element.
	 *         Note: for an empty array: the empty string.
	 */
	String asString();

	/**
	 * Writes the plain text form with no brackets or quotes. Array elements are written back to
	 * back.
	 */
	void appendAsStringOn(Appendable out) throws IOException;
	
	/**
	 * As a JSON array, i.e. with brackets.
	 * @param out
	 * @throws IOException
	 */
	void appendAsJsonOn(Appendable out) throws IOException;
}
