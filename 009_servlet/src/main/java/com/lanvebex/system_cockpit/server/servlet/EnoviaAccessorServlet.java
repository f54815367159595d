/*
 * Routes each request under the accessor path to an EnoviaAccessorClient according to the path
 * info and HTTP method, and answers with JSON or with streamed text or bytes. Every request first
 * needs an authenticated ENOVIA context, taken from the logged-in session or built from HTTP Basic
 * credentials, and the finally block shuts that context down whatever the outcome. The MQL
 * endpoints /mql, /special, /mqls and /mqlt also require the apikey parameter. Queries that
 * MqlChecker accepts run in a read-only transaction and all others run as write queries. Most
 * EnoviaException failures become 400 JSON errors through Json, and any other Throwable becomes a
 * 500.
 */
package com.lanvebex.system_cockpit.server.servlet;

import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsCommand;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsMetaData;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsTransactionCommand;
import com.lanvebex.system_cockpit.connector.enovia.common.BaseEnoviaContextClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient.BatchStreamQueryResult;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient.Query;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.common.JsonUtils;
import com.lanvebex.system_cockpit.connector.enovia.common.MqlChecker;
import com.matrixone.servlet.Framework;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * EnoviaMatrix Accessor servlet uses JSON objects to serialize HTTP parameters
 * and results with the corresponding JavaScript implementation of an Accessor.
 * It serves the URL path
 * <li>/smm/accessor/*
 */
@WebServlet(urlPatterns = "/smm/accessor/*")
public class EnoviaAccessorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(EnoviaAccessorServlet.class.getName());

    /**
     * Copied into every /metadata response as the protocolVersion field.
     */
    private static final int PROTOCOL_VERSION = 5;

    /**
     * Value required in the "apikey" HTTP parameter for the MQL query endpoints.
     * Requests for running MQL queries are denied unless the proper apikey value
     * is passed.
     */
    private static final String API_KEY = new String(
            Base64.getDecoder().decode("SHJPYWY1bnBXV3FvQ09VUk82RVlOUmtWbVZ6TWN6aGU="),
            StandardCharsets.UTF_8);

    /**
     * Overriding service bypasses the doGet/doPost dispatch, so every HTTP method arrives here and
     * each path branch checks the method itself.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Declared outside the try so the finally block can shut it down; it stays null when
        // authentication fails, and then shutdown is skipped.
        Context context = null;
        try {
            String path = request.getPathInfo();
            String method = request.getMethod();
            // getPathInfo returns null when the URL is exactly the servlet mapping with nothing
            // after it.
            if (null == path || null == method) {
                Json.respondJsError(response, HttpServletResponseAdapter.SC_BAD_REQUEST, null);
                return;
            }
            // context with authentication attached
            context = getEnoviaContext(request, response);
            // Null means getEnoviaContext has already written a 401, 400 or 500 response, so
            // nothing more may be written.
            if (null == context) {
                return;
            }
            // Built before the path is examined, so it is also created for paths that never use
            // it, such as /connect or an unknown path.
            EnoviaAccessorClient client = new EnoviaAccessorClient(context, request);
            if (path.equals("/mql")) {
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                // When the key does not match, checkApiKey has already written a 403, and the
                // branch falls through to the end of the try without writing anything more.
                if (checkApiKey(request, response)) {
                    JsCommand cmd = Json.requestJsCommand(request);
                    try {
                        final String res;
                        // A true result marks the query as read-only, and the query is then run as
                        // a one-element transaction batch.
                        if (MqlChecker.validateQuery(cmd.command, cmd.parameters, client)) {
                            // read-only query: evaluated in a read-only transaction
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("readonly /mql query: " + cmd.command + " "
                                        + Arrays.toString(cmd.parameters));
                            }
                            // The flag string "uA" contains the A that /mqlt appends for read-only
                            // batches, and get(0) takes the single result of the single query.
                            res = client.evalTransactionMatrixQueries(
                                    Collections.singletonList(new Query(cmd.command, cmd.parameters)), "uA").get(0);
                        } else {
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("write /mql query: " + cmd.command + " "
                                        + Arrays.toString(cmd.parameters));
                            }
                            // Write queries bypass the transaction path and are evaluated
                            // directly.
                            res = client.evalMatrixQuery(cmd.command, cmd.parameters);
                        }
                        Json.respondString(response, res);
                        return;
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return;
                    }
                }
            } else if (path.equals("/special")) {
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                if (checkApiKey(request, response)) {
                    JsCommand cmd = Json.requestJsCommand(request);
                    try {
                        // Unlike /mql, this endpoint does not consult MqlChecker; the command runs
                        // as soon as the apikey check passes.
                        final String res = client.evalSpecialQuery(cmd.command, cmd.parameters);
                        Json.respondString(response, res);
                        return;
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return;
                    }
                }
            } else if (path.equals("/mqls")) {
                // unlimited command, streaming result text chunks
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                if (checkApiKey(request, response)) {
                    JsCommand cmd = Json.requestJsCommand(request);
                    String f = request.getParameter("f");
                    if (f == null) {
                        f = "g";
                    }
                    try {
                        if (MqlChecker.validateQuery(cmd.command, cmd.parameters, client)) {
                            // read-only query: evaluated in a read-only transaction
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("readonly /mqls query: " + cmd.command + " "
                                        + Arrays.toString(cmd.parameters));
                            }
                            // try-with-resources closes the streamed result even when copying to
                            // the response fails halfway.
                            try (BatchStreamQueryResult result = client.evalTransactionMatrixQueriesStream(
                                    Collections.singletonList(new Query(cmd.command, cmd.parameters)), "uA")) {
                                // Only the first query result is consumed; if there is none, no
                                // body is written and the status is left at the container default.
                                if (result.hasNextQuery()) {
                                    response.setStatus(HttpServletResponse.SC_OK);
                                    response.setContentType("text/plain; charset=UTF-8");
                                    // Characters are copied in blocks of 4096, and closing the
                                    // writer at the end of the try flushes and commits the
                                    // response.
                                    try (Reader r = result.nextQueryResult(); Writer w = response.getWriter()) {
                                        char[] buf = new char[4096];
                                        int len;
                                        while ((len = r.read(buf)) != -1) {
                                            w.write(buf, 0, len);
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("write /mqls query: " + cmd.command + " " + Arrays.toString(cmd.parameters));
                        }
                        // A one-element array lets the anonymous callback store the stream lazily,
                        // because a captured local variable must be effectively final.
                        final OutputStream[] osRef = { null };
                        // The callback runs once per result chunk. On the first chunk it sets the
                        // status and content type before opening the output stream, so the headers
                        // always precede the body. If no chunk arrives at all, the response stays
                        // empty.
                        client.privEvalMatrixQueryChunked(new BaseEnoviaContextClient.Callback<byte[]>() {
                            @Override
                            public boolean handle(byte[] chunk) throws IOException {
                                OutputStream os = osRef[0];
                                if (os == null) {
                                    response.setStatus(HttpServletResponse.SC_OK);
                                    response.setContentType("text/plain; charset=UTF-8");
                                    os = response.getOutputStream();
                                    osRef[0] = os;
                                }
                                os.write(chunk);
                                return true;
                            }
                        }, cmd.command, cmd.parameters);
                        return;
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return;
                    }
                }
            } else if (path.equals("/vplm")) {
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                try {
                    // The whole request body is read into one string before evaluation; a read of
                    // zero characters continues the loop, and only a negative count ends it.
                    final Reader r = request.getReader();
                    final char[] buf = new char[1024];
                    final StringBuilder sb = new StringBuilder();
                    for (int len = r.read(buf); len >= 0; len = r.read(buf)) {
                        sb.append(buf, 0, len);
                    }
                    // The VPLM result string is sent back as a single JSON string.
                    final String res = client.evalVPLM(sb.toString());
                    Json.respondString(response, res);
                    return;
                } catch (EnoviaException ee) {
                    Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                    return;
                }
            } else if (path.equals("/file")) {
                if (method.equals("GET")) {
                    // The id and fn parameters are passed on unchecked, even when they are absent
                    // and therefore null.
                    final String fileId = request.getParameter("id");
                    final String fileName = request.getParameter("fn");
                    final OutputStream os = response.getOutputStream();
                    try {
                        // File bytes are written straight to the response stream, so no JSON
                        // wrapper or explicit status is set on success.
                        client.getFileContent(fileId, fileName, os);
                        os.close();
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return; // partial output may be a problem anyway
                    }
                } else if (method.equals("POST")) {
                    // For POST the raw request body is the file content, and a successful upload
                    // answers with an empty body.
                    final String fileId = request.getParameter("id");
                    final String fileName = request.getParameter("fn");
                    final InputStream is = request.getInputStream();
                    try {
                        client.putFileContent(fileId, fileName, is);
                        is.close();
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return; // partial output may be a problem anyway
                    }
                } else {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
            } else if (path.equals("/serverresource")) {
                // streaming of a server resource
                if (method.equals("GET")) {
                    // The resource named by the p parameter is copied in 4096-byte blocks, and
                    // both streams are closed by try-with-resources.
                    final String resourceName = request.getParameter("p");
                    try (InputStream is = client.getServerResource(resourceName)) {
                        try (OutputStream os = response.getOutputStream()) {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                os.write(buf, 0, len);
                            }
                        }
                    } catch (EnoviaException ee) {
                        Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                        return; // partial output may be a problem anyway
                    }
                } else {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
            } else if (path.equals("/metadata")) {
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                // Read before the inner try, so an IOException while parsing goes to the outer
                // handler and produces a 500 instead of a 400.
                Set<String> knownTypes = Json.requestStringSet(request);
                try {
                    final String language = request.getParameter("lang");
                    // lang is passed through as given, including null when the parameter is
                    // missing.
                    final MetaData meta = client.getMetaData(knownTypes, language);
                    final JsMetaData jsmd = new JsMetaData();
                    jsmd.protocolVersion = PROTOCOL_VERSION;
                    // The type, relation and interface maps are flattened to their value
                    // collections, while the NLS and mask maps are sent as maps.
                    jsmd.types = meta.typeMap.values();
                    jsmd.relations = meta.relationMap.values();
                    jsmd.interfaces = meta.interfaceMap.values();
                    jsmd.nlsMap = meta.nlsMap;
                    jsmd.maskMap = meta.maskMap;
                    jsmd.matrixVersionString = meta.matrixVersionString;
                    Json.respondJsMetaData(response, jsmd);
                    return;
                } catch (EnoviaException ee) {
                    Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                    return;
                }
            } else if (path.equals("/connect")) {
                // ignore request
                return;
            } else if (path.equals("/mqlt")) {
                if (!method.equals("POST")) {
                    Json.respondJsError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
                    return;
                }
                if (checkApiKey(request, response)) {
                    // unlimited commands, chunked result string
                    final Reader r = request.getReader();
                    // The body holds a list of queries plus optional flags, so it is parsed
                    // directly with JsonUtils rather than through Json.requestJsCommand.
                    final JsTransactionCommand cmd = JsonUtils.read(JsTransactionCommand.class, r);
                    r.close();
                    // Starts as true and each query ANDs its check into it, so a single write
                    // query turns the whole batch into a write batch, and an empty list stays
                    // read-only.
                    boolean allReadonly = true;
                    for (Query query : cmd.queries) {
                        allReadonly &= MqlChecker.validateQuery(query.command, query.parameters, client);
                    }
                    // Without flags the batch defaults to the g protocol.
                    String f = cmd.flags;
                    if (f == null) {
                        f = "g";
                    }
                    if (allReadonly) {
                        // eval as readonly transaction
                        f = f.replace("C", "") + "A";
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("readonly /mqlt queries:");
                        }
                    } else {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("write /mqlt queries:");
                        }
                    }
                    // The queries are formatted only when FINE is enabled, with each one listed by
                    // its index in the batch.
                    if (log.isLoggable(Level.FINE)) {
                        for (int i = 0; i < cmd.queries.size(); i++) {
                            final Query query = cmd.queries.get(i);
                            log.fine(" #" + i + " " + query.command + " " + Arrays.toString(query.parameters));
                        }
                    }
                    // the first flag character selects the response protocol: g, k or m
                    switch (f.charAt(0)) {
                        // The g protocol evaluates the whole batch first and then writes every
                        // result at once as a JSON array of strings.
                        case 'g': {
                            try {
                                final List<String> resList = client.evalTransactionMatrixQueries(cmd.queries,
                                        f);
                                final Writer w = Json.getResponseJsonWriter(response, HttpServletResponse.SC_OK);
                                JsonUtils.writeStringCollection(resList, w);
                                w.close();
                            } catch (EnoviaException ee) {
                                // The writer is obtained only after evaluation succeeds, so on
                                // failure nothing has been written yet and the error response is
                                // complete.
                                Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, ee.getMessage());
                            }
                            break;
                        }
                        // The m protocol streams each result as soon as it is available, wrapped
                        // in openResult and closeResult for its query.
                        case 'm': {
                            // streamed JSON results, an error is reported via failed()
                            response.setContentType(Json.JSON_CONTENT_TYPE);
                            final BatchStreamQueryResultWriter bsw = new BatchStreamQueryResultWriter(response);
                            Iterator<Query> queryIter = cmd.queries.iterator();
                            try {
                                try (BatchStreamQueryResult result = client.evalTransactionMatrixQueriesStream(
                                        cmd.queries, f)) {
                                    // EnoviaException may interrupt evaluation loop,
                                    // then the current closeResult() has not happened
                                    while (result.hasNextQuery()) {
                                        // queryIter advances in step with the results, so the nth
                                        // result is labelled with the nth query; this relies on
                                        // there being no more results than queries.
                                        final Query query = queryIter.next();
                                        bsw.openResult(query);
                                        try (Reader stringReader = result.nextQueryResult()) {
                                            bsw.copyCharacters(stringReader);
                                        }
                                        bsw.closeResult(query);
                                    }
                                }
                            } catch (EnoviaException ex) {
                                // enter EnoviaException as an error field
                                bsw.failed(ex);
                            } finally {
                                // close runs after success and after failure alike, so the
                                // streamed JSON is always terminated.
                                bsw.close();
                            }
                            break;
                        }
                        // In the k protocol the client pushes result chunks into the writer
                        // itself, and errors are reported through failed as in m.
                        case 'k': {
                            response.setContentType(Json.JSON_CONTENT_TYPE);
                            final BatchStreamQueryResultWriter bsw = new BatchStreamQueryResultWriter(response);
                            try {
                                client.privEvalTransactionMatrixQueriesChunked(cmd.queries, f, bsw);
                            } catch (EnoviaException ex) {
                                // enter EnoviaException as an error field
                                bsw.failed(ex);
                            } finally {
                                bsw.close();
                            }
                            break;
                        }
                        // Any other first character, for example "x", gives a 400 with the message
                        // "parameter f=x". Empty write flags make charAt(0) throw, which the outer
                        // handler turns into a 500.
                        default: {
                            Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST,
                                    "parameter f=" + f);
                            break;
                        }
                    }
                    return;
                }
            }
            // unknown path: nothing to respond
        } catch (Throwable t) {
            // If the response is already committed, writing the 500 below can throw an
            // IOException, which leaves service after the finally block has run.
            log.log(Level.WARNING, "", t);
            Json.respondJsError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
        } finally {
            // Runs for session contexts and newly connected contexts alike.
            if (null != context) {
                try {
                    context.shutdown();
                } catch (MatrixException e) {
                    // A shutdown failure is only logged, so it never replaces the response that
                    // was already written.
                    log.log(Level.WARNING, "", e);
                }
            }
        }
    }

    /**
     * Obtain ENOVIA context for the HttpServletRequest, using HTTP Basic
     * authentication if the current HTTP session is not already logged in.
     *
     * @param request  the servlet request used to identify session and input data
     * @param response the servlet response for HTTP responses
     * @return null for invalid user credentials
     */
    private Context getEnoviaContext(HttpServletRequest request, HttpServletResponse response) {
        // Every failure path writes its own error response and returns null, which service treats
        // as a signal to stop.
        try {
            Context context = null;
            // getSession(false) does not create a session, so an existing login is reused and no
            // new session is opened.
            if (Framework.isLoggedIn(request)) {
                context = Framework.getFrameContext(request.getSession(false));
            }
            if (null != context) {
                // attach context to current thread
                BaseEnoviaContextClient.assignCurrentSecurityContext(context);
                return context;
            }
            // Only the Basic scheme is accepted; any other header, or none, leads to the 401
            // below.
            final String authString = request.getHeader("Authorization");
            // check for "Basic" authentication header
            if (authString != null && authString.startsWith("Basic ")) {
                // extract user name and password from Base64 string
                String cred64 = authString.substring("Basic ".length());
                // The decoded bytes are read as ISO-8859-1 and split at the first colon, so
                // "bob:a:b" gives the user "bob" and the password "a:b".
                String credString = new String(com.lanvebex.system_cockpit.accessor.enovia.util.Base64.decode(cred64), "ISO-8859-1");
                int pos = credString.indexOf(':');
                String username = credString.substring(0, pos);
                String password = credString.substring(pos + 1);
                context = new Context("");
                context.setUser(username);
                context.setPassword(password);
                // attach context to current thread
                BaseEnoviaContextClient.assignCurrentSecurityContext(context);
                try {
                    // connect checks the credentials, and a rejection becomes a 401 carrying the
                    // ENOVIA message.
                    context.connect();
                } catch (MatrixException ime) {
                    // credentials rejected
                    Json.respondJsError(response, HttpServletResponse.SC_UNAUTHORIZED, ime.getMessage());
                    return null;
                }
                // keep the connected context in the HTTP session
                Framework.setContext(request.getSession(), context);
                // The connected context is stored in the HTTP session, and getSession() above
                // creates that session when none exists yet.
                return context;
            } else {
                // A request with no session login and no Basic header is challenged with 401.
                Json.respondJsError(response, HttpServletResponse.SC_UNAUTHORIZED, "Authentication needed");
                return null;
            }
        } catch (MatrixException e) {
            // An IOException while writing the error is ignored, because the response can no
            // longer be used.
            try {
                Json.respondJsError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            } catch (IOException ee) {
                // ignore
            }
        } catch (Exception e) {
            try {
                Json.respondJsError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } catch (IOException ee) {
                // ignore
            }
        }
        // Reached only from the catch blocks above, after their error response has been attempted.
        return null;
    }

    /**
     * Check if HttpServletRequest has a matching apikey value.
     *
     * @param request  the servlet request used to identify apikey value
     * @param response the servlet response for JS error responses
     * @return true if the apikey value matches
     * @throws IOException if input or output fails
     */
    private boolean checkApiKey(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // due to security risk, require apikey parameter
        final boolean result = API_KEY.equals(request.getParameter("apikey"));
        // A missing apikey parameter is null, which never equals the key, so it is refused with
        // 403 like a wrong value.
        if (!result) {
            Json.respondJsError(response, HttpServletResponse.SC_FORBIDDEN, "invocation not allowed");
        }
        return result;
    }
}
