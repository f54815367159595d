/*
 * Static helpers that read and write JSON through JsonObjectSerializer and JsonSerializer, each
 * call wrapping the given Reader or Writer in a new JsonSerializer. The typed helpers fix the
 * class passed to the serializer. String collections are handled by hand as event sequences, with
 * null written, and read back, as a literal.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.system_cockpit.accessor.enovia.internal.JsCommand;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsMetaData;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonEvent;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonException;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonObjectSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Util methods to read and write JSON objects
 */
@SuppressWarnings("nls")
public class JsonUtils
{
  /**
   * Serializes by the object's runtime class, so a null object fails with NullPointerException at
   * getClass.
   */
  public static <T> void write(T object, Writer out) throws IOException
  { new JsonObjectSerializer().write(object, object.getClass(), new JsonSerializer(out)); }

  public static void writeJsMetaData(JsMetaData metaData, Writer out) throws IOException
  { new JsonObjectSerializer().write(metaData, JsMetaData.class, new JsonSerializer(out)); }

  public static void writeJsError(JsError jsError, Writer out) throws IOException
  { new JsonObjectSerializer().write(jsError, JsError.class, new JsonSerializer(out)); }

  public static void writeJsCommand(JsCommand command, Writer out) throws IOException
  { new JsonObjectSerializer().write(command, JsCommand.class, new JsonSerializer(out)); }

  public static void writeString(String str, Writer out) throws IOException
  { new JsonObjectSerializer().write(str, String.class, new JsonSerializer(out)); }

  public static void writeStringSet(Set<String> objectIds, Writer out) throws IOException
  { JsonUtils.writeStringCollection(objectIds, out); }

  /**
   * Emits ARRAY_START, one STRING event per element in iteration order, then ARRAY_END; an empty
   * collection gives [].
   */
  public static void writeStringCollection(Collection<String> objectIds, Writer out) throws JsonException, IOException
  {
    JsonSerializer json= new JsonSerializer(out);

    // A null collection is written as the literal null rather than as an empty array.
    if (objectIds == null) { json.putEvent(JsonEvent.LITERAL, "null"); return; }
    json.putEvent(JsonEvent.ARRAY_START, null);
    for (String objectId : objectIds) json.putEvent(JsonEvent.STRING, objectId);
    json.putEvent(JsonEvent.ARRAY_END, null);
  }

  /**
   * Reads one value of class c through the object serializer; the typed readers below are this
   * same call with a fixed class.
   */
  public static <T> T read(Class<T> c, Reader in) throws IOException
  { return new JsonObjectSerializer().read(c, new JsonSerializer(in)); }

  public static JsMetaData readJsMetaData(Reader in) throws IOException
  { return new JsonObjectSerializer().read(JsMetaData.class, new JsonSerializer(in)); }

  public static JsError readJsError(Reader in) throws IOException
  { return new JsonObjectSerializer().read(JsError.class, new JsonSerializer(in)); }

  public static JsCommand readJsCommand(Reader in) throws IOException
  { return new JsonObjectSerializer().read(JsCommand.class, new JsonSerializer(in)); }

  public static String readString(Reader in) throws IOException
  { return new JsonObjectSerializer().read(String.class, new JsonSerializer(in)); }

  /**
   * Mirror of writeStringCollection: reads strings until the first non-string event, which must
   * close the array.
   */
  public static Set<String> readStringSet(Reader in) throws IOException
  {
    JsonSerializer json= new JsonSerializer(in);
    JsonEvent      event= json.nextEvent();

    // A leading literal token, as written for a null collection, yields null; its text is not
    // checked.
    if (event == JsonEvent.LITERAL) return null;
    if (event != JsonEvent.ARRAY_START) throw new IOException();
    // Duplicates collapse, so ["a","b","a"] reads as {a, b}, with no order kept.
    Set<String> objectIds= new HashSet<String>();

    for(;;)
    {
      event= json.nextEvent(); if (event != JsonEvent.STRING) break;
      objectIds.add(json.getCurrentValue());
    }
    // A non-string element, e.g. a number or a nested array, stops the loop and fails here.
    if (event != JsonEvent.ARRAY_END) throw new IOException();
    return objectIds;
  }

  public static List<String> readStringList(Reader in) throws IOException
  {
    JsonSerializer json= new JsonSerializer(in);
    JsonEvent      event= json.nextEvent();

    if (event == JsonEvent.LITERAL) return null;
    if (event != JsonEvent.ARRAY_START) throw new IOException();
    // Unlike readStringSet, this keeps order and duplicates: ["a","b","a"] reads as [a, b, a].
    List<String> objectIds= new ArrayList<String>();

    for(;;)
    {
      event= json.nextEvent(); if (event != JsonEvent.STRING) break;
      objectIds.add(json.getCurrentValue());
    }
    if (event != JsonEvent.ARRAY_END) throw new IOException();
    return objectIds;
  }
}
