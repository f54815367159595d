/*
 * Lists the events a JSON reader or writer exchanges; hasValue marks the ones that carry text.
 */
package com.lanvebex.system_cockpit.accessor.enovia.util.json;

public enum JsonEvent {
	OBJECT_START,
	OBJECT_KEY,
	OBJECT_END,
	ARRAY_START,
	ARRAY_END,
	STRING, NUMBER, LITERAL,
	EOF;
	
	public boolean hasValue() {
		return this == JsonEvent.STRING
			|| this == JsonEvent.NUMBER
			|| this == JsonEvent.LITERAL
			|| this == JsonEvent.OBJECT_KEY
			;
	}
}
