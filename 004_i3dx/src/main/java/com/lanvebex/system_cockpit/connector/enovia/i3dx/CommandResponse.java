/*
 * Turns a flat string-to-string map into one JSON object text by sending object start, key/string
 * pairs and object end to a JsonSerializer that writes into a StringBuilder. Keys follow the map's
 * iteration order, so a HashMap gives no fixed order.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonEvent;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonException;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonWriter;

import java.io.IOException;
import java.util.Map;

public class CommandResponse {

	/**
	 * Creates a new instance of CommandResponse
	 */
	public CommandResponse() {
	}

	public static String response(final Map<String, String> response) throws JsonException, IOException {

		final StringBuilder buffer = new StringBuilder();
		final JsonWriter writer = new JsonSerializer(buffer);

		writer.putEvent(JsonEvent.OBJECT_START, null);

		for (final Map.Entry<String, String> entry : response.entrySet()) {
			writer.putEvent(JsonEvent.OBJECT_KEY, entry.getKey());
			writer.putEvent(JsonEvent.STRING, entry.getValue());
		}

		writer.putEvent(JsonEvent.OBJECT_END, null);

		return buffer.toString();

	}
}
