package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generic Object <-> JSON serializer.
 *  
 * This serializer only handles basic Java structs
 * linked in a tree and has no type information in
 * the data stream.
 * 
 * All collections are (simply) converted from/to
 * JSON arrays, and from/to ArrayList<Object>.
 * All maps are converted from/to JSON maps, and
 * from/to LinkedHashMap<Object, Object>.
 * 
 * The supported Java types are converted to and from
 * standard JSON basic types: object, array, string,
 * number and literals. Strings are converted to Java
 * String instances, numbers are converted to Integer,
 * BigInteger or Double, and literals to Boolean or
 * to null.
 *
 */
@SuppressWarnings("unchecked")
public class JsonBasicObjectSerializer {

	/**
	 * Reads exactly one value, nested values included, from the reader's next event.
	 */
	public static Object read(JsonReader reader)
	throws JsonException, IOException
	{
		return readJavaValue(reader.nextEvent(), reader);
	}

	public static Object read(Reader reader)
	throws JsonException, IOException
	{
		JsonSerializer s = new JsonSerializer(reader);
		return readJavaValue(s.nextEvent(), s);
	}

	public static Object fromJson(CharSequence serialized)
	throws JsonException, IOException {
		return read(new StringReader(serialized.toString()));
	}

	/**
	 * Arrays become ArrayList and objects LinkedHashMap, which keeps key order; a repeated key
	 * keeps its first position with the last value.
	 */
	protected static Object readJavaValue(JsonEvent event, JsonReader reader)
    throws JsonException, IOException
	{
		switch (event) {
		case ARRAY_START: {
			Collection<Object> elements = new ArrayList<Object>();
			for (;;) {
				JsonEvent marker;
				if ((marker = reader.nextEvent()) == JsonEvent.ARRAY_END) {
					break;
				}
				Object element = readJavaValue(marker, reader);
				elements.add(element);
			}
			return elements;
		}

		case OBJECT_START: {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (;;) {
				JsonEvent marker;
				if ((marker = reader.nextEvent()) == JsonEvent.OBJECT_END) {
					break;
				}
				// Anything but a key inside an object is error 2.
				if (marker != JsonEvent.OBJECT_KEY) {
					throw error(2, reader);
				}
				String name = reader.getCurrentValue();
				Object value = readJavaValue(reader.nextEvent(), reader);
				map.put(name, value);
			}
			return map;
		}

		case LITERAL: {
			// Only the first letter is checked, so any literal starting with t, f or n is
			// accepted.
			switch (reader.getCurrentValue().charAt(0)) {
			case 't':
				return Boolean.TRUE;
			case 'f':
				return Boolean.FALSE;
			case 'n':
				return null;
			default:
				throw error(1, reader);
			}
		}

		case NUMBER: {
			String value = reader.getCurrentValue();
			// A '.' or an exponent selects Double, e.g. "1e5". Integers outside int range become
			// BigInteger, e.g. "3000000000".
			if (value.indexOf('.') > -1 || value.indexOf('e') > -1 || value.indexOf('E') > -1) {
				return new Double(value);
			} else {
				try {
					return new Integer(value);
				} catch (NumberFormatException e) {
					return new BigInteger(value);
				}
			}
		}

		case STRING:
			return reader.getCurrentValue();

		// EOF or an unmatched end marker is error 3.
		default:
			throw error(3, reader);
		}
	}

	public static void write(Object object, JsonWriter writer)
	throws JsonException, IOException
	{
		// Order matters: maps are tested before Iterable, and null before Iterable and toString,
		// which would throw. Unknown types fall back to toString as a string.
		if (object instanceof CharSequence) {
			writer.putEvent(JsonEvent.STRING, object.toString());
		} else if (object instanceof Map<?, ?>) {
			writer.putEvent(JsonEvent.OBJECT_START, null);
			Set<Map.Entry<Object, Object>> entries = ((Map<Object, Object>)object).entrySet();
			for (Map.Entry<Object, Object> entry: entries) {
				// Keys are written through toString, so a null key throws and non-string keys come
				// back as strings.
				writer.putEvent(JsonEvent.OBJECT_KEY, entry.getKey().toString());
				write(entry.getValue(), writer);
			}
			writer.putEvent(JsonEvent.OBJECT_END, null);
		} else if (object == null) {
			writer.putEvent(JsonEvent.LITERAL, "null");
		} else if (object instanceof Iterable<?>) {
			writer.putEvent(JsonEvent.ARRAY_START, null);
			Iterable<Object> objects = (Iterable<Object>)object;
			for (Object obj: objects) {
				write(obj, writer);
			}
			writer.putEvent(JsonEvent.ARRAY_END, null);
		} else if (object instanceof Boolean) {
			writer.putEvent(JsonEvent.LITERAL, object.toString());
		} else if (object instanceof Number) {
			writer.putEvent(JsonEvent.NUMBER, object.toString());
		} else {
			writer.putEvent(JsonEvent.STRING, object.toString());
		}
	}

	public static void write(Object object, Appendable output)
	throws JsonException, IOException {
		write(object, new JsonSerializer(output));
	}

	public static StringBuilder toJson(Object object)
	throws JsonException, IOException
	{
		StringBuilder output = new StringBuilder();
		write(object, output);
		return output;
	}

	protected static JsonException error(
			int code,
			JsonReader reader) {
		return new JsonException(
				locationInfo(reader) +
				"Object marshalling error; internal error " +
				code);
	}

	protected static String locationInfo(JsonReader reader) {
		return reader.getStreamName() +
	               " line " + reader.getLineNumber() + ": ";
	}
}
