/*
 * Static helpers that take the next event from a JsonReader and require it to be one kind: array
 * start or end, object start or end, key, or string. Any other event throws IOException "malformed
 * command". Callers chain them to walk a command object key by key in a fixed order, and each call
 * consumes exactly one event, except readStringArray.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonEvent;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonException;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonReader;

import java.io.IOException;
import java.util.List;

public class CommandReader {

	/**
	 * Creates a new instance of CommandReader
	 */
	public CommandReader() {
	}

	/**
	 * Appends each string element of the next JSON array to array, in order; an empty array adds
	 * nothing. The loop itself consumes the closing ARRAY_END, so callers must not call endArray
	 * afterwards. A non-string element throws, and the elements before it stay added.
	 */
	public static void readStringArray(final JsonReader reader, final List<String> array) throws IOException, JsonException {

		beginArray(reader);

		for (JsonEvent event = reader.nextEvent(); event != JsonEvent.ARRAY_END; event = reader.nextEvent()) {
			array.add(stringValue(reader, event));
		}
	}

	public static void beginArray(final JsonReader reader) throws IOException, JsonException {

		if (reader.nextEvent() != JsonEvent.ARRAY_START) {
			throw new IOException("malformed command");
		}
	}

	public static void endArray(final JsonReader reader) throws IOException, JsonException {
		if (reader.nextEvent() != JsonEvent.ARRAY_END) {
			throw new IOException("malformed command");
		}
	}

	public static String stringValue(final JsonReader reader) throws IOException, JsonException {
		return stringValue(reader, reader.nextEvent());
	}

	/**
	 * Checks an event the caller has already taken, so readStringArray can test the event from its
	 * loop condition without reading another.
	 */
	public static String stringValue(final JsonReader reader, final JsonEvent event) throws IOException {
		if (event != JsonEvent.STRING) {
			throw new IOException("malformed command");
		}

		return reader.getCurrentValue();
	}

	public static String name(final JsonReader reader) throws IOException, JsonException {
		if (reader.nextEvent() != JsonEvent.OBJECT_KEY) {
			throw new IOException("malformed command");
		}

		return reader.getCurrentValue();
	}

	/**
	 * Requires the next key to equal name exactly, so keys must arrive in the order the caller
	 * asks for them.
	 */
	public static void name(final JsonReader reader, final String name) throws IOException, JsonException {
		if (!name(reader).equals(name)) {
			throw new IOException("malformed command");
		}
	}
	public static void startObject(final JsonReader reader) throws IOException, JsonException {
		if (reader.nextEvent() != JsonEvent.OBJECT_START) {
			throw new IOException("malformed command");
		}
	}

	public static void endObject(final JsonReader reader) throws IOException, JsonException {
		if (reader.nextEvent() != JsonEvent.OBJECT_END) {
			throw new IOException("malformed command");
		}
	}

}
