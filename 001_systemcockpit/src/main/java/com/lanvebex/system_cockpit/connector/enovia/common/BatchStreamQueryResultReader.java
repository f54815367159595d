/*
 * Reads a streamed JSON batch reply one query result at a time. The reply is either a bare array
 * or an object whose "results" array may be followed by an "error" key. Each element is a JSON
 * string or an object holding a "result" string and an optional "error". seekResult moves the
 * shared event cursor to the next element, getResultOrError hands out a Reader over its string,
 * and closing that Reader moves the cursor on and runs closeResult; two counters allow only one
 * open result at a time.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonEvent;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonObjectSerializer;
import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonSerializer;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.NoSuchElementException;

public class  BatchStreamQueryResultReader
implements EnoviaClient.BatchStreamQueryResult
{
  public BatchStreamQueryResultReader(Reader in_) { super(); in= in_; json= new JsonSerializer(in); }

  @Override public boolean hasNextQuery() throws EnoviaException { return seekResult(); }

  /**
   * If a previous result is still open, seekResult closes it first. An IOException while opening a
   * result is reported as a malformed stream.
   */
  @Override public Reader nextQueryResult() throws EnoviaException { if (
    seekResult())
  try { return getResultOrError(); } catch(IOException x) { throw malformedResult(); }
  else throw new NoSuchElementException();
  }

  @Override public void close() throws EnoviaException
  { try {
    while (seekResult())
    try { getResultOrError().close(); } catch(IOException x)
    {
          // JsonResultReader.close wraps closeResult failures, including a per-result "error", in
          // an IOException; unwrapping lets the server message surface.
          if(x.getCause() instanceof EnoviaException)
            throw ((EnoviaException)x.getCause());
    	  throw malformedResult();
    }
    if (event != JsonEvent.ARRAY_END) throw malformedResult();
    // Only the object form can carry a trailing "error" key and a closing brace before end of
    // input; a bare array must end right after ARRAY_END.
    if (isBatchObject)
    try {
      JsError err= null; event= json.nextEvent();

      if (event == JsonEvent.OBJECT_KEY && "error".equals(json.getCurrentValue()))
      { err= new JsonObjectSerializer().read(JsError.class, json); event= json.nextEvent(); }
      if (event == JsonEvent.OBJECT_END) event= json.nextEvent();
      if (event != JsonEvent.EOF)        throw malformedResult();
      if (err != null)                   throw new EnoviaException(err.message);
    } catch(IOException x) { throw malformedResult(); }
  } finally { try { in.close(); } catch(IOException x) { /* Ignore */ } } }

  protected boolean seekResult() throws EnoviaException
  { try {
    if (event == null) event= json.nextEvent();
    // A result that is still open when the caller moves on is closed here, which consumes its
    // remaining tokens.
    if     (resultClosed == resultOpened - 1) closeResult();
    if     (resultClosed <  resultOpened || resultOpened > resultClosed + 1)
    throw new IllegalStateException("Some result objects are not closed");
    if     (event == JsonEvent.OBJECT_START && !isBatchObject && !isResultObject && resultOpened == 0)
    {
      isBatchObject= true; event= json.nextEvent();
      if   (event != JsonEvent.OBJECT_KEY || !"results".equals(json.getCurrentValue()))
        throw malformedResult();
           event= json.nextEvent();
    }
    // Skips the array start, and the brace ending the previous result object, which closeResult
    // checks but does not consume.
    if     (event == JsonEvent.ARRAY_START || event == JsonEvent.OBJECT_END) event= json.nextEvent();
    if     (event == JsonEvent.OBJECT_START) { isResultObject= true;  return true; }
    if     (event == JsonEvent.STRING      ) { isResultObject= false; return true; }
    if     (event != JsonEvent.ARRAY_END   ) throw malformedResult();
    return false;
  } catch(IOException x) { throw new EnoviaException(x); } }

  /**
   * Both element forms count as opened. An object without a "result" key, e.g. {"error":...}, is
   * closed at once, so its error is thrown here; otherwise an empty reader is returned.
   */
  protected Reader getResultOrError() throws IOException,EnoviaException
  {
    if   (!isResultObject && event == JsonEvent.STRING)
    { resultOpened++; return lastResult= new JsonResultReader(json.readCurrentValue()); }

    if   (isResultObject && event == JsonEvent.OBJECT_START)
    { resultOpened++; event= json.nextEvent(true); }
    if   (event == JsonEvent.OBJECT_KEY && "result".equals(json.getCurrentValue()))
    {
      event= json.nextEvent(true);
      if (event != JsonEvent.STRING) throw malformedResult();
      return lastResult= new JsonResultReader(json.readCurrentValue());
    }
    closeResult();
    return lastResult= new StringReader("");
  }

  /**
   * Requires exactly one open result, e.g. 3 opened and 2 closed. The counter and flag are updated
   * before a per-result error is thrown, so the cursor stays on that object's closing brace for
   * the next seekResult.
   */
  protected void closeResult() throws IOException,EnoviaException
  {
    if (resultClosed != resultOpened - 1) throw new IllegalStateException(
      "unbalanced object closure");
    // Closing a result reader the caller left open closes its result itself.
    if     (lastResult != null)         { lastResult.close(); if (resultClosed == resultOpened) return; }
    if     (isResultObject)
    {
      JsError err= null;

      if   (event == JsonEvent.OBJECT_KEY && "error".equals(json.getCurrentValue()))
      { err= new JsonObjectSerializer().read(JsError.class, json);
        event= json.nextEvent();
      }
      if   (event != JsonEvent.OBJECT_END) throw malformedResult();
      resultClosed++; isResultObject= false;
      if   (err != null) throw new EnoviaException(err.message);
    }
    else resultClosed++;
  }

  protected static IllegalStateException malformedResult()
  { return new IllegalStateException("malformed batch stream query result"); }

  protected Reader         in;
  protected JsonSerializer json;
  protected JsonEvent      event= null;
  protected boolean        isBatchObject= false, isResultObject= false;
  protected int            resultOpened= 0     , resultClosed = 0;
  protected Reader         lastResult = null;

  /**
   * Reader over one result string. Closing the current result moves the cursor past its string and
   * finishes the result.
   */
  protected class JsonResultReader extends FilterReader
  {
    protected JsonResultReader(Reader reader) { super(reader); }
    @Override public void close() throws IOException
    { super.close();
      if (lastResult == this) { lastResult= null;
        try
        { event= json.nextEvent(); closeResult(); }
        catch(EnoviaException x) { throw new IOException(x); }
      }
    }
  }
}
