/*
 * Accepts JSON events one at a time and reports position for error messages.
 */
package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;

public interface JsonWriter  {

	void putEvent(JsonEvent type, CharSequence value) throws JsonException, IOException;
	
	int getLineNumber();
	String getStreamName();

}
