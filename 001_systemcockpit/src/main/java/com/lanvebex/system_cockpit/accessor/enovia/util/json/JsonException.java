/*
 * Reports JSON errors as an IOException; the two-argument form appends ": " and the object's
 * toString.
 */
package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;

public class JsonException extends IOException {
	private static final long serialVersionUID = 3946740819205362242L;
	
	public JsonException(String message)
	{
		super(message);
	}
	
	public JsonException(String message, Object object)
	{
		super(message + ": " + object.toString());
	}
}
