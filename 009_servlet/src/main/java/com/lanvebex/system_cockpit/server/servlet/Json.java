/*
 * Reads JSON request bodies and writes JSON responses for the servlet, delegating parsing and
 * serialization to JsonUtils. Every response is written through getResponseJsonWriter, which sets
 * the status and content type before opening a buffered writer on the output stream. Each respond
 * method closes its writer, which flushes the buffer and completes the response.
 */
package com.lanvebex.system_cockpit.server.servlet;

import com.lanvebex.system_cockpit.accessor.enovia.internal.JsCommand;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsMetaData;
import com.lanvebex.system_cockpit.connector.enovia.common.JsonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Set;

/**
 * General I/O support from/to JSON content types.
 *
 */
public class Json
{
    /** Used for JSON objects to be sent as HTTP request or response content */
    public static String JSON_ENCODING   = "UTF-8";
    /**
     * Computed once when the class initializes, so a later change to the non-final JSON_ENCODING
     * does not alter this value.
     */
    public static final String JSON_CONTENT_TYPE = "application/json; charset=" + JSON_ENCODING;

    /**
     * The reader is closed after parsing, and the body cannot be read a second time.
     */
    public static JsCommand requestJsCommand(HttpServletRequest request) throws IOException
    {
        final Reader r = request.getReader();
        final JsCommand result = JsonUtils.readJsCommand(r);
        r.close();
        return result;
    }

    public static Set<String> requestStringSet(HttpServletRequest request) throws IOException
    {
        final Reader r = request.getReader();
        final Set<String> result = JsonUtils.readStringSet(r);
        r.close();
        return result;
    }

    /**
     * The value is serialized as a JSON string with status 200.
     */
    public static void respondString(HttpServletResponse response, String str) throws IOException
    {
        final Writer w = getResponseJsonWriter(response, HttpServletResponse.SC_OK);
        JsonUtils.writeString(str, w);
        w.close();
    }

    public static void respondJsMetaData(HttpServletResponse response, JsMetaData jsmd) throws IOException
    {
        final Writer w = getResponseJsonWriter(response, HttpServletResponse.SC_OK);
        JsonUtils.writeJsMetaData(jsmd, w);
        w.close();
    }

    /**
     * The HTTP status is taken from the error's own code field.
     */
    public static void respondJsError(HttpServletResponse response, JsError jse) throws IOException
    {
        final Writer w = getResponseJsonWriter(response, jse.code);
        JsonUtils.writeJsError(jse, w);
        w.close();
    }

    public static void respondJsError(HttpServletResponse response, int code, String message) throws IOException
    {
        final JsError jse = new JsError();
        jse.code = code;
        jse.message = message;
        respondJsError(response, jse);
    }

    /**
     * The status and content type must be set before the output stream is obtained, because they
     * are fixed once output is committed.
     */
    public static Writer getResponseJsonWriter(HttpServletResponse response, int status) throws IOException
    {
        response.setStatus(status);
        response.setContentType(JSON_CONTENT_TYPE);
        return getWriter(response);
    }

    protected static OutputStreamWriter getWriter(HttpServletResponse response) throws IOException
    {
        // The writer uses the response's character encoding, which is UTF-8 after the content type
        // above is set. Output is buffered and may be lost unless the writer is closed.
        return new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), response.getCharacterEncoding());
    }
}
