package com.lanvebex.system_cockpit.server.servlet;

import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.connector.enovia.common.BaseEnoviaContextClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.common.JsonUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Manages writing UTF-8 encoded characters streamed from the PLM system
 * to HTTP response servlet as a single JSON string field.
 */
public class BatchStreamQueryResultWriter implements BaseEnoviaContextClient.BatchQueryCallback<byte[]>, Closeable {

    /**
     * Sent both on the normal path and on the early error path, so every response body is declared
     * as UTF-8 JSON.
     */
    public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

    /**
     * Write states of the JSON document. A full body looks like
     * {"results":[{"result":"..."},{"result":"...","error":{...}}],"error":{...}}, and each state
     * records which token was written last.
     */
    protected static final int ST_CLOSED = -1;
    protected static final int ST_INIT = 0;
    protected static final int ST_ARRAY_HEAD = 1;
    protected static final int ST_ARRAY_TAIL = 2;
    protected static final int ST_OBJECT_HEAD = 3;
    protected static final int ST_OBJECT_TAIL = 4;
    protected static final int ST_STRING = 5;
    protected static final int ST_BATCH_STATUS = 6;

    /**
     * Index-aligned with escapeCodes: the character at position i is written as a backslash
     * followed by escapeCodes.charAt(i).
     */
    protected static final String escapedChars = "\"\\/\b\f\r\n\t";
    protected static final String escapeCodes = "\"\\/bfrnt";

    protected HttpServletResponseAdapter response;
    protected OutputStream out = null;
    protected int state = ST_INIT;
    /**
     * True between openResult and closeResult, or until failed ends the query. Whether a string is
     * actually open is tracked by state, not by this flag.
     */
    protected boolean insideQuery = false;

    public BatchStreamQueryResultWriter(HttpServletResponseAdapter response) {
        this.response = response;
    }

    public BatchStreamQueryResultWriter(HttpServletResponse response) {
        this(HttpServletResponseAdapter.from(response));
    }


    /**
     * Only marks the query as open. Output starts lazily with the first data, so an error before
     * any data can still produce a proper error status.
     */
    public void openResult(EnoviaClient.Query query) throws IOException {
        if (insideQuery) {
            throw unexpectedState();
        }
        switch (state) {
            case ST_INIT:
            case ST_ARRAY_HEAD:
            case ST_ARRAY_TAIL:
                break;
            default:
                throw unexpectedState();
        }
        insideQuery = true;
    }

    /**
     * Writes the bytes into the opened JSON string field, escaping a double
     * quote character (", 0x22), a backslash character (\, 0x5C), a backspace
     * character (\b, 0x08), a form feed character (\f, 0x0C), a carriage
     * return character (\r, 0x0D), a new line character (\n, 0x0A), a tab
     * character (\t, 0x09), and any other character below 0x20 as a backslash,
     * u and four hexadecimal digits.
     * @param bytes string data of the query result
     * @return always {@code true}
     * @throws IOException in case of communication failure
     */
    @Override
    public boolean handle(byte[] bytes) throws IOException {
        ensureResultStringOpened();
        // The input is already UTF-8. Bytes of multibyte sequences are negative as Java bytes, so
        // they never match an ASCII escape case and pass through unchanged.
        for (int i = 0; i < bytes.length; i++) {
            byte by = bytes[i];
            switch (by) {
                case '"':
                case '\\':
                case '\b':
                case '\f':
                case '\r':
                case '\n':
                case '\t':
                    int pos = escapedChars.indexOf(by);
                    out.write('\\');
                    out.write(escapeCodes.charAt(pos));
                    break;
                default:
                    if (by >= 0 && by < 0x20) {
                        out.write(String.format("\\u%04X", by).getBytes(StandardCharsets.US_ASCII));
                    } else {
                        out.write(by);
                    }
            }
        }
        return true;
    }

    public void copyCharacters(Reader reader) throws IOException {
        // Closing this writer only flushes it. The response stream stays open for the remaining
        // results.
        try (Writer writer = getStringWriter()) {
            char[] cbuf = new char[0x1000];
            int c;
            while ((c = reader.read(cbuf)) != -1) {
                writer.write(cbuf, 0, c);
            }
        }
    }

    public Writer getStringWriter() throws IOException {
        ensureResultStringOpened();
        return new Writer() {
            // Encodes after escaping. Characters are escaped one at a time, and the encoder
            // buffers until flush or close.
            OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                    char ch = cbuf[off + i];
                    switch (ch) {
                        case '"':
                        case '\\':
                        case '\b':
                        case '\f':
                        case '\r':
                        case '\n':
                        case '\t':
                            int pos = escapedChars.indexOf(ch);
                            writer.write('\\');
                            writer.write(escapeCodes.charAt(pos));
                            break;
                        default:
                            if (ch < 0x20) {
                                writer.write(String.format("\\u%04X", (int) ch));
                            } else {
                                writer.write(ch);
                            }
                    }
                }
            }

            @Override
            public void flush() throws IOException {
                writer.flush();
            }

            @Override
            public void close() throws IOException {
                // Deliberately leaves the underlying stream open. The string is ended only by
                // closeResult.
                writer.flush();
            }
        };
    }

    /**
     * Ends the string and the result object. Calling ensureResultStringOpened first means an empty
     * result still yields "result":"".
     */
    public void closeResult(EnoviaClient.Query query) throws IOException {
        ensureResultStringOpened();
        out.write('"');
        setState(ST_OBJECT_TAIL);
        out.write('}');

        insideQuery = false;
        setState(ST_ARRAY_TAIL);
    }

    public void failed(EnoviaException ex) throws IOException {
        // Every query failure is reported with code 400.
        JsError jsError = newJsError(HttpServletResponseAdapter.SC_BAD_REQUEST, ex.getMessage());
        if (insideQuery) {

            switch (state) {
                // Nothing has been written yet, so the whole response becomes a plain error with
                // the error's status code instead of 200.
                case ST_INIT:
                    insideQuery = false;
                    respondJsError(jsError);
                    setState(ST_CLOSED);
                    return;
                // Falls through to ST_OBJECT_HEAD so that a new empty object gets just the "error"
                // member.
                case ST_ARRAY_HEAD:
                case ST_ARRAY_TAIL:
                    if (state == ST_ARRAY_TAIL) {
                        out.write(',');
                    }
                    out.write('{');
                    setState(ST_OBJECT_HEAD);
                case ST_OBJECT_HEAD:
                    break;
                case ST_OBJECT_TAIL:
                    out.write(',');
                    break;
                case ST_STRING:
                    // Terminates the partial result string so the error can follow as a sibling
                    // member.
                    out.write('"');
                    setState(ST_OBJECT_TAIL);
                    out.write(',');
                    break;
                default:
                    throw unexpectedState();
            }

            out.write("\"error\":".getBytes(StandardCharsets.US_ASCII));
            writeJsonError(out, jsError);

            out.write('}');
            insideQuery = false;
            // A failed query ends the results array. State ST_BATCH_STATUS makes any later
            // openResult throw, so later queries cannot be appended.
            out.write(']');
            setState(ST_BATCH_STATUS);
        } else {
            // error outside of a query result: reported as a batch-level error
            switch (state) {
                case ST_INIT:
                    respondJsError(jsError);
                    setState(ST_CLOSED);
                    return;
                case ST_ARRAY_HEAD:
                case ST_ARRAY_TAIL:
                    out.write(']');
                    setState(ST_BATCH_STATUS);
                    break;
                case ST_BATCH_STATUS:
                    // continue
                    break;
                default:
                    throw unexpectedState();
            }

            // Adds a top-level "error" member after the array. This can occur more than once if
            // failed is called again.
            out.write(",\"error\":".getBytes(StandardCharsets.US_ASCII));
            writeJsonError(out, jsError);
        }
    }

    @Override
    public void close() throws IOException {
        // A query that was opened but never closed or failed leaves the JSON unbalanced, so
        // closing is refused.
        if (insideQuery) {
            throw unexpectedState();
        }

        switch (state) {
            case ST_CLOSED:
                // Repeated close, or close after a whole-response error, is a no-op.
                return;
            case ST_INIT:
                // No query produced output, so an empty {"results":[]} is written. Execution falls
                // through to close the array.
                out = getJsonOutputStream();
                out.write("{\"results\":[".getBytes(StandardCharsets.US_ASCII));
                setState(ST_ARRAY_HEAD);
            case ST_ARRAY_HEAD:
            case ST_ARRAY_TAIL:
                out.write(']');
                setState(ST_BATCH_STATUS);
                break;
            case ST_BATCH_STATUS:
                // continue
                break;
            default:
                throw unexpectedState();
        }

        out.write('}');
        setState(ST_CLOSED);
        // Needed because getJsonOutputStream wraps the response in a BufferedOutputStream.
        out.flush();
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected void ensureResultStringOpened() throws IOException {
        if (!insideQuery) {
            throw unexpectedState();
        }

        // The cases fall through deliberately. From ST_INIT the code opens the document, then adds
        // a separator only if a result came before, then opens the object, then adds a separator
        // only if a member came before.
        switch (state) {
            case ST_INIT:
                out = getJsonOutputStream();
                out.write("{\"results\":[".getBytes(StandardCharsets.US_ASCII));
                setState(ST_ARRAY_HEAD);
            case ST_ARRAY_TAIL:
                if (state == ST_ARRAY_TAIL) {
                    out.write(',');
                }
            case ST_ARRAY_HEAD:
                out.write('{');
                setState(ST_OBJECT_HEAD);
            case ST_OBJECT_TAIL:
                if (state == ST_OBJECT_TAIL) {
                    out.write(',');
                }
            case ST_OBJECT_HEAD:
                break;
            case ST_STRING:
                // Already inside the string, so repeated handle or getStringWriter calls just
                // continue it.
                return;
            default:
                throw unexpectedState();
        }

        out.write("\"result\":\"".getBytes(StandardCharsets.US_ASCII));
        setState(ST_STRING);
    }

    /**
     * Prepares the JSON response: the status code is set to 200 and the
     * content type to {@code application/json; charset=UTF-8}.
     * @return the buffered JSON response output stream.
     * @throws IOException in case of communication failure
     */
    protected OutputStream getJsonOutputStream() throws IOException {
        // Setting status and content type here, at the first write, keeps them changeable until
        // output actually begins.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(JSON_CONTENT_TYPE);
        return new BufferedOutputStream(response.getOutputStream());
    }

    /**
     * Creates an error instance.
     * @param status error code
     * @param message error message
     * @return error instance
     */
    protected JsError newJsError(int status, String message) {
        JsError jsError = new JsError();
        jsError.code = status;
        jsError.message = message;
        return jsError;
    }

    /**
     * Writes the error instance as JSON to the given stream.
     * @param stream output stream to write to
     * @param jsError error instance
     * @throws IOException in case of communication failure
     */
    protected void writeJsonError(OutputStream stream, JsError jsError) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        JsonUtils.writeJsError(jsError, writer);
        // Flushes the encoder's buffer into the stream. The writer is not closed, because closing
        // it would close the response stream.
        writer.flush();
    }

    /**
     * Responds with the error: the response status is set to the error code and
     * the content type to {@code application/json; charset=UTF-8}, then the error
     * instance is written to the response output stream.
     * @param jsError error instance
     * @throws IOException in case of communication failure
     */
    protected void respondJsError(JsError jsError) throws IOException {
        response.setStatus(jsError.code);
        response.setContentType(JSON_CONTENT_TYPE);
        // Writes directly, without buffering, and does not flush. This is used only in ST_INIT,
        // when out has not been created.
        writeJsonError(response.getOutputStream(), jsError);
    }

    protected IllegalStateException unexpectedState() {
        return new IllegalStateException(String.format("unexpected state %s", state));
    }
}
