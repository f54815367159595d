/*
 * Runs a client session against an SMM web server over HTTP, executing MQL commands, batched
 * transactions, special actions, file transfers, server resources and metadata requests under
 * /smm/accessor. A constructor first establishes the session by Basic login, a CAS ticket or a
 * given cookie string, and every later request carries the cookies kept in cookieManager. On an
 * error status each request goes through handleResponseCodeError; when that re-authenticates
 * through a CAS redirect, the same call is repeated. Results of read-only MQL commands are kept in
 * an MqlCache, and other commands notify it first. getMetaData sets protocolVersion, which decides
 * whether query results can be streamed.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaInterface;
import com.lanvebex.system_cockpit.accessor.enovia.api.EnoviaType;
import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsCommand;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsError;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsMetaData;
import com.lanvebex.system_cockpit.accessor.enovia.internal.JsTransactionCommand;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide access to the Enovia SMM services
 */

public class EnoviaSmmClient implements EnoviaClient {

    /**
     * Both servlet paths are appended to the normalized serverUrl, so they must start with a
     * slash.
     */
    protected static String LOGIN_SERVLET = "/servlet/login";
    protected static String LOGOUT_SERVLET = "/servlet/logout";

    /**
     * One charset name is used both for URL-encoding parameters and for the readers and writers
     * that carry request and response bodies.
     */
    protected static String CHARSET = "UTF-8";

    protected static Logger log = Logger.getLogger(EnoviaSmmClient.class.getName());

    /**
     * Decoded once when the class loads, and sent URL-encoded as the apikey query parameter on the
     * mql, special, mqls and mqlt endpoints; the vplm, file, serverresource and metadata requests
     * do not carry it.
     */
    private static final String API_KEY = new String(Base64.getDecoder().decode("SHTBQAN2ceUMJ8ZpE01SUz22CDmLHsnHwXE3NIL2hQT="), StandardCharsets.UTF_8);

    /**
     * Read once when the class loads, so raising the logger to FINE later does not turn on the
     * trace output of an already loaded class.
     */
    protected static boolean TRACE = log.isLoggable(Level.FINE);

    /**
     * Protocol, authority and path with no trailing slash and no query; every endpoint URL is
     * built by appending a path to it.
     */
    protected String serverUrl;
    /**
     * Query string of the URL given to the constructor, or null; it is put back on the login URL
     * and the ticket URL, but not on accessor calls.
     */
    protected String query;
    /**
     * Set true by a successful login, by ticket validation or by a supplied session cookie; set
     * false by logout and by 302 or 401 answers in handleResponseCodeError, and the retry logic
     * reads it after that call.
     */
    protected boolean connected = false;
    /**
     * The protected single-argument constructor does not create this manager, so a subclass that
     * uses that constructor has to assign it before any request injects or saves cookies.
     */
    protected CookieManager cookieManager;
    /**
     * Stays -1 until getMetaData succeeds; while it is below 2, evalMatrixQueryStream buffers
     * results instead of streaming them.
     */
    protected int protocolVersion = -1;

    /**
     * Holds results of read-only MQL commands, keyed by command text and arguments, for
     * evalMatrixQuery.
     */
    protected MqlCache cache = new MqlCache();


    /**
     * Create a connection with a Enovia SMM server
     * @param serverUrl URL of the Enovia SMM servlet
     * @param login     login
     * @param password  password
     * @param ignored   ignored
     * @throws EnoviaException
     */
    public EnoviaSmmClient(String serverUrl, String login, String password, String ignored) throws EnoviaException {
        // Passing a null session cookie makes the full constructor perform a credential login.
        this(serverUrl, login, password, ignored, null);
    }

    /**
     * Create a connection with a Enovia SMM server
     * @param serverUrl        URL of the Enovia SMM servlet
     * @param login            login
     * @param password         password
     * @param ignored          ignored
     * @param sessionCookie    pre-existing cookie data issued by a preexisting session
     * @throws EnoviaException
     */
    public EnoviaSmmClient(String serverUrl, String login, String password, String ignored, String sessionCookie) throws EnoviaException {
        // A malformed URL is rethrown as EnoviaException before any cookie manager exists, so no
        // request is attempted.
        try {
            setServerUrl(serverUrl);
        } catch (MalformedURLException e) {
            throw new EnoviaException(e);
        }
        // A null store gives the manager its default in-memory store; ACCEPT_ALL keeps cookies
        // from any host, including the CAS host that login redirects may lead to.
        cookieManager = new CookieManager(null,  CookiePolicy.ACCEPT_ALL);
        if (sessionCookie==null) {
            try {
                authentication(login, password);
                // authentication can return without error and still leave connected false, for
                // example when a CAS form post does not answer 302; that case is turned into an
                // authentication exception here.
                if (!isConnected()) throw new EnoviaAuthenticationException("Authentication failed");
            } catch (IOException e) {
                if (TRACE) log.fine("Enovia com; connect exception: " + e);
                throw new EnoviaException(e);
            }
        } else {
            // With a session cookie no request is made, so the session is marked connected on
            // trust, and an expired cookie only shows up as an error on the first real request.
            connected = true;
            if (TRACE) log.fine("Initialize with sessionCookie");
            // The string is parsed as a Set-Cookie header value; for example "JSESSIONID=abc"
            // yields a single cookie named JSESSIONID.
            List<HttpCookie> cookies = HttpCookie.parse(sessionCookie);
            try {
                URI uri = new URI(this.serverUrl);
                for (HttpCookie cookie : cookies) {
                    if (cookie.getPath()==null) cookie.setPath(uri.getPath());
                    if (TRACE) log.fine("Add cookie " + cookie.getName() + " on " +uri+ " path=" + cookie.getPath());
                    cookieManager.getCookieStore().add(uri, cookie);
                }
            } catch (URISyntaxException e) {
                // On a URI syntax error the stack trace is printed and construction still
                // finishes, leaving the session marked connected but holding no cookies.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only normalizes the URL: no cookie manager is created and no login takes place.
     */
    protected EnoviaSmmClient(String serverUrl) throws EnoviaException {
        try {
            setServerUrl(serverUrl);
        } catch (MalformedURLException e) {
            throw new EnoviaException(e);
        }
    }

    public EnoviaSmmClient(String serverUrl, String ticket) throws EnoviaException {
        try {
            setServerUrl(serverUrl);
        } catch (MalformedURLException e) {
            throw new EnoviaException(e);
        }
        cookieManager = new CookieManager(null,  CookiePolicy.ACCEPT_ALL);
        try {
            String connectUrl = this.serverUrl + "/?";
            if (query != null && !query.isEmpty()) connectUrl += query + "&";
            connectUrl += "ticket=" + URLEncoder.encode(ticket, CHARSET);
            // connected becomes true only if the ticket URL answers 200 or 302 (see
            // handleRedirectionChain).
            validateCasTicket(connectUrl);
            if (!isConnected()) throw new EnoviaAuthenticationException("Authentication failed");
        } catch (IOException e) {
            if (TRACE) log.fine("Enovia com; connect exception: " + e);
            throw new EnoviaException(e);
        }
    }


    @Override
    public void update(Object model, Object options) throws EnoviaException {
        // Sends nothing to the server; it only fails when the session is not marked connected.
        if (!connected) throw new EnoviaAuthenticationException("Not Connected");
    }

    protected void setServerUrl(String serverUrl) throws MalformedURLException {
        URL url = new URL(serverUrl);
        String normalUrl = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
        if (normalUrl.endsWith("/")) this.serverUrl = normalUrl.substring(0, normalUrl.length()-1);
        else this.serverUrl = normalUrl;
        this.query = url.getQuery();
    }

    @Override
    public String getServerUrl() { return this.serverUrl; }

    @Override
    public boolean isConnected() { return this.connected; }


    @Override
    public void logout() throws EnoviaException {
        try {
            // connected is cleared once any response code arrives, even 400 or above, but an
            // exception thrown before that leaves it unchanged and is wrapped.
            URL url = new URL(serverUrl + LOGOUT_SERVLET);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            injectCookie(c);
            c.connect();
            int code = c.getResponseCode();
            connected = false;
            if (code<400) {
                if (TRACE) log.fine("Enovia com< Logout successfully" );
            } else {
                if (TRACE) log.fine("Enovia com< Logout seems to failed" );
            }
        } catch (Exception e) {
            throw new EnoviaException(e);
        }
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String evalMatrixQuery(String q, String... args) throws EnoviaException  {

        // A read-only command is looked up first; the same index and timestamp are used for the
        // lookup and for storing a fresh result, and a null result means a miss that is fetched
        // from the server.
        if (isPureQuery(q)) {
            long now = System.currentTimeMillis();
            int index = cache.getRecordIndex(q, args);
            String res = cache.getRecordResult(q, args, index, now);

            if (res == null) {
                res = evalQuery("mql", q, args);
                cache.storeRecord(q, args, res, index, now);
                return res;
            } else {
                return res;
            }

        } else {
            // Any other command notifies the cache before it is sent, so the notice happens even
            // when the command then fails.
            cache.notifySideEffect(q, args);
            return evalQuery("mql", q, args);
        }
    }

    /**
     * Dispatches on the first character and then checks the whole prefix, including its trailing
     * space. "print bus x" and "temp query bus" are read-only, while "printx", " print x" and
     * "Print x" are not; an empty string throws StringIndexOutOfBoundsException from charAt(0).
     */
    protected boolean isPureQuery(String q) {
        char c = q.charAt(0);
        if (c=='p') {
            if (q.startsWith("print ")) return true;
        } else if (c=='e') {
            if (q.startsWith("expand ")) return true;
        } else if (c=='t') {
            if (q.startsWith("temp query ")) return true;
        } else if (c=='q') {
            if (q.startsWith("query ")) return true;
        }
        return false;
    }

    @Override
    public Reader evalMatrixQueryStream(String q, String f, String... args) throws EnoviaException {

        // Before metadata has set protocolVersion to 2 or more (including the initial -1), the
        // full result is fetched through the cached evalMatrixQuery and wrapped in a StringReader.
        if (protocolVersion<2) return new StringReader(evalMatrixQuery(q, args));

        JsCommand cmd = new JsCommand();
        cmd.command = q;
        cmd.parameters = args;
        try {
            String funcName = "mqls";

            if (TRACE) log.fine("Enovia com> " + funcName + ": " + q + Arrays.toString(args));
            // The format flag defaults to "g" and is put into the URL without URL-encoding.
            if (f==null) f="g";
            URL url = new URL(serverUrl + "/smm/accessor/" + funcName + "?f=" + f + "&apikey=" + URLEncoder.encode(API_KEY, CHARSET));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            // Redirects are not followed, so a 302 to a login page reaches handleResponseCodeError
            // instead of being read as a query result.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            JsonUtils.writeJsCommand(cmd, writer);
            // Closing the writer completes the JSON body; getResponseCode then sends the request
            // and waits for the status.
            writer.close();
            int code = c.getResponseCode();
            // Cookies are saved after the status is read, so any session cookie set in this
            // response is stored for the next request.
            saveCookie(c);
            if (TRACE) log.fine("Enovia com< code: " + code);
            if (code==HttpURLConnection.HTTP_OK) {
                InputStreamReader reader = new InputStreamReader(c.getInputStream(), CHARSET);
                if (TRACE) log.fine("Enovia com< result: " + reader);
                // The reader is handed back open, and the caller must close it to release the
                // connection stream.
                return reader;
            } else {
                // A non-null exception is thrown as is; null means a CAS redirect re-authenticated
                // the session, and the same call is then repeated with the same arguments.
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return evalMatrixQueryStream(q, f, args);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; evalQueryStream1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; evalQueryStream2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public List<String> evalTransactionMatrixQueries(List<Query> queries, String f) throws EnoviaException {
        // All queries go in one JSON body together with the flags; this path skips the cache
        // entirely, neither storing results nor notifying side effects.
        JsTransactionCommand cmd = new JsTransactionCommand();
        cmd.queries = queries;
        cmd.flags = f;
        try {
            String funcName = "mqlt";

            if (TRACE) log.fine("Enovia com> " + funcName + ": " + queries.size());
            URL url = new URL(serverUrl + "/smm/accessor/" + funcName + "?apikey=" + URLEncoder.encode(API_KEY, CHARSET));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            JsonUtils.write(cmd, writer);
            writer.close();
            int code = c.getResponseCode();
            saveCookie(c);
            if (TRACE) log.fine("Enovia com< code: " + code);
            if (code==HttpURLConnection.HTTP_OK) {
                InputStreamReader reader = new InputStreamReader(c.getInputStream(), CHARSET);
                // The whole response is read as a JSON list of strings before it is returned.
                List<String> l = JsonUtils.readStringList(reader);
                if (TRACE) log.fine("Enovia com< result: " + l);
                return l;
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return evalTransactionMatrixQueries(queries, f);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; evalQuery1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; evalQuery2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public BatchStreamQueryResult evalTransactionMatrixQueriesStream(List<Query> queries, String f) throws EnoviaException {
        JsTransactionCommand cmd = new JsTransactionCommand();
        cmd.queries = queries;
        cmd.flags = f;
        try {
            String funcName = "mqlt";

            if (TRACE) log.fine("Enovia com> " + funcName + " stream: " + queries.size());
            URL url = new URL(serverUrl + "/smm/accessor/" + funcName + "?apikey=" + URLEncoder.encode(API_KEY, CHARSET));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            JsonUtils.write(cmd, writer);
            writer.close();
            int code = c.getResponseCode();
            saveCookie(c);
            if (TRACE) log.fine("Enovia com< code: " + code);
            if (code==HttpURLConnection.HTTP_OK) {
                // The buffered reader stays open inside the result object, which reads the batch
                // output as the caller consumes it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), CHARSET));
                return new BatchStreamQueryResultReader(reader) ;
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return evalTransactionMatrixQueriesStream(queries, f);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; evalQuery1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; evalQuery2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public String evalSpecialQuery(String action, String... args) throws EnoviaException {
        try {
            // The action name is sent as the command to the "special" endpoint, with the arguments
            // as its parameters.
            return evalQuery("special", action, args);
        } catch (EnoviaException ee) {
            // The MQL fallback applies only when the server message starts with this text; any
            // other failure is rethrown.
            if (ee.getMessage().startsWith("Unknown special query")) {
                // Fallback to plain MQL when the server does not know the special query
                switch (action) {

                    case "getPage":
                        try {
                            String pageName = args[0];
                            // Only page names starting with "CATSmm" are read; any other name and
                            // any failure during fetching or parsing yield an empty string.
                            if (!pageName.startsWith("CATSmm")) return "";
                            String pageContent = evalMatrixQuery("print page $1 tcl ", pageName);
                            // From the parsed Tcl array it takes the group named "content", then
                            // element 1 of that group and string 1 of that element.
                            return new TclParser(pageContent).read_array().searchGroupNamed("content").getArray(1).getString(1);
                        } catch (Exception er) {
                            return "";
                        }

                    case "getPolicyInfo":
                        // These fallbacks go through evalMatrixQuery, so their print, list and
                        // query forms are cached like any other read-only command.
                        return evalMatrixQuery("print policy $1 select majorsequence minorsequence delimiter tcl ;", args[0]);

                    case "getTypePolicies":
                        return evalMatrixQuery("print type $1 select $2 $3 tcl ;", args[0], "policy.name", "policy.hidden");

                    case "getTypeAttributes":
                        return evalMatrixQuery("print type $1 select $2 dump $3", args[0], "attribute", "|");

                    case "getListType":
                        // args[0] is placed inside quotes followed by a quoted comma delimiter;
                        // with args[0]="Part,Doc" the where clause reads name matchlist 'Part,Doc'
                        // ','.
                        return evalMatrixQuery("list type $1 where $2 select $3 tcl;", "*", "name matchlist '" + args[0] + "'','", "derivative");

                    case "getListRelation":
                        return evalMatrixQuery("list relation $1 where $2 select $3 tcl;", "*", "name matchlist '" + args[0] + "'','", "derivative");

                    case "getListInterface":
                        // The same comma-separated list is matched against both type and
                        // relationship, joined by "or" inside the |...| delimiters.
                        return evalMatrixQuery("list interface $1 where $2 select $3 tcl;", "*", "|type matchlist '" + args[0] + "'',' or |relationship matchlist '" + args[0] + "'','|", "derivative");

                    case "getOwnerAttributes":
                        // args[0] is spliced into the command text as the kind of object to print,
                        // while args[1] is passed as the $1 parameter.
                        return evalMatrixQuery("print " + args[0] + " $1 select $2 $3 tcl ;", args[1], "attribute.owner", "attribute");

                    case "computeRelToType":
                        return evalMatrixQuery("print rel $1 select $2 tcl dump;", args[0], "totype");

                    case "getTypeInfo":
                        // For a type an eighth select, torel, is added; any other kind uses only
                        // the seven placeholders $1 to $7.
                        if (args[1].equals("type"))
                            return evalMatrixQuery("print " + args[1] + " $1 select $2 $3 $4 $5 $6 $7 $8 tcl ;", args[0], "attribute.name", "attribute.type", "attribute.owner", "attribute.property[Protection].value", "attribute.property[IPML.CustoUserAccess].value", "attribute.property[IPML.RangeAsEnumAuthorizedValues].value", "torel");
                        else
                            return evalMatrixQuery("print " + args[1] + " $1 select $2 $3 $4 $5 $6 $7 tcl ;", args[0], "attribute.name", "attribute.type", "attribute.owner", "attribute.property[Protection].value", "attribute.property[IPML.CustoUserAccess].value", "attribute.property[IPML.RangeAsEnumAuthorizedValues].value");

                    case "getCrossServiceLinks":
                        // Links are selected by the owner's physicalid equal to args[0], with
                        // eight selectables requested.
                        return evalMatrixQuery("query link where $1 select $2 $3 $4 $5 $6 $7 $8 $9 tcl;", "owner.physicalid=='" + args[0] + "'", "id", "type", "oid", "service", "appdata", "uri", "key", "owner.type");

                    case "getCrossServiceLinksByi3dxUri":
                        return evalMatrixQuery("query link where $1 select $2 $3 $4 $5 $6 $7 $8 $9 tcl;", "uri=='" + args[0] + "'", "id", "type", "owner.physicalid", "owner.type", "owner.id", "owner.name", "owner.revision", "appdata");

                    case "addCrossServiceLink":
                        // This is an "add" command, so it is not read-only: evalMatrixQuery
                        // notifies the cache before sending it.
                        return evalMatrixQuery("add link $1 owner bus $2 uri '$3' service '$4' appdata '$5';", args[0], args[1], args[2], args[3], args[4]);

                    default:
                        // An unknown action with no fallback rethrows the original server
                        // exception.
                        throw ee;
                }

            } else {
                throw ee;
            }
        }
    }

    /**
     * Turns an error status into an exception, or into null when a 302 led to a successful CAS
     * re-login. A 302 follows Location without credentials, so it can only succeed on an existing
     * CAS session. A 400 carries a JSON error message only when loadError is true; otherwise it
     * falls to the generic "HTTP 400". A 401 clears connected and uses the server message if one
     * can be read.
     */
    protected EnoviaException handleResponseCodeError(HttpURLConnection c, boolean loadError) throws IOException {
        int code = c.getResponseCode();
        if (code==HttpURLConnection.HTTP_MOVED_TEMP) {
            connected = false;
            String location = c.getHeaderField("Location");
            casAuthentication(location, null, null);
            return connected ? null : new EnoviaAuthenticationException();
        } else if (code==HttpURLConnection.HTTP_BAD_REQUEST && loadError) {
            JsError msg = JsonUtils.readJsError(new InputStreamReader(c.getErrorStream(), CHARSET));
            return new EnoviaException(msg.message);
        } else if (code==HttpURLConnection.HTTP_UNAUTHORIZED) {
            connected = false;
            try {
                JsError msg = JsonUtils.readJsError(new InputStreamReader(c.getErrorStream(), CHARSET));
                return new EnoviaAuthenticationException(msg.message);
            } catch (IOException ee) {
                return new EnoviaAuthenticationException();
            }
        } else if (code==HttpURLConnection.HTTP_NOT_FOUND) {
            return new EnoviaException("The service " + c.getURL() + " is not found");
        } else {
            if (TRACE) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream inputStream = c.getErrorStream();
                if (inputStream != null) copyBytes(inputStream, bytes);
                // The error body is only read and logged when tracing is on, and it is decoded
                // with the platform default charset.
                String loadMsg = new String(bytes.toByteArray());
                log.fine("Enovia com; connect response: " + code + " " + loadMsg);
            }
            return new EnoviaException("HTTP " + code);
        }
    }

    /**
     * Shared POST for the "mql" and "special" endpoints: the command and parameters are sent as
     * JSON with the API key, and a JSON string is read back.
     */
    private String evalQuery(String funcName, String command,  String... args) throws EnoviaException {
        JsCommand cmd = new JsCommand();
        cmd.command = command;
        cmd.parameters = args;
        try {
            if (TRACE) log.fine("Enovia com> "+funcName+": " + command + Arrays.toString(args));
            URL url = new URL(serverUrl + "/smm/accessor/" + funcName + "?apikey=" + URLEncoder.encode(API_KEY, CHARSET));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            JsonUtils.writeJsCommand(cmd, writer);
            writer.close();
            int code = c.getResponseCode();
            saveCookie(c);
            if (TRACE) log.fine("Enovia com< code: " + code);
            if (code==HttpURLConnection.HTTP_OK) {
                String content = JsonUtils.readString(new InputStreamReader(c.getInputStream(), CHARSET));
                if (TRACE) log.fine("Enovia com< result: " + content);
                return content;
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                // After re-authentication the request is repeated recursively with the same
                // function, command and arguments.
                return evalQuery(funcName, command, args);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; evalQuery1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; evalQuery2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public String evalVPLM(String body) throws EnoviaException {
        try {
            if (TRACE) log.fine("Enovia com> VPLM: " + body);

            // No API key is added here, and the body is written exactly as passed, so the caller
            // is responsible for valid JSON.
            URL url = new URL(serverUrl + "/smm/accessor/vplm");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            writer.write(body); // Expected as ready to send JSON
            writer.close();
            int code = c.getResponseCode();
            saveCookie(c);
            if (TRACE) log.fine("Enovia com< code: " + code);
            if (code==HttpURLConnection.HTTP_OK) {
                String content = JsonUtils.readString(new InputStreamReader(c.getInputStream(), CHARSET));
                if (TRACE) log.fine("Enovia com< result: " + content);
                return content;
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                // The same body string is resent after re-authentication, which is possible
                // because it was never consumed as a stream.
                return evalVPLM(body);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; evalQuery1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; evalQuery2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public int getPreferredFileMethod() {
        return 2;
    }

    @Override
    public void getFileContent(String id, String fileName, OutputStream output) throws EnoviaException {
        // The remote stream is opened first and then copied fully into the caller's stream, which
        // is not closed here.
        InputStream in = getFileContent(id, fileName);
        try {
            copyBytes(in, output);
            in.close();
        } catch (IOException e) {
            if (TRACE) log.fine("Enovia com; getFile1 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public InputStream getFileContent(String id, String fileName) throws EnoviaException {
        try {
            // id and file name are URL-encoded; without a request method and output this is a
            // plain GET.
            URL url = new URL(serverUrl + "/smm/accessor/file?id=" + URLEncoder.encode(id, CHARSET) + "&fn=" + URLEncoder.encode(fileName, CHARSET));
            if (TRACE) log.fine("Enovia com> get file: " + id + " " + fileName);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(false);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            injectCookie(c);
            int code = c.getResponseCode();
            if (TRACE) log.fine("Enovia com< code: " + code);
            saveCookie(c);
            if (code==HttpURLConnection.HTTP_OK) {
                // The connection's error stream is used when it is non-null; otherwise the input
                // stream is returned open for the caller to close.
                InputStream inputStream = c.getErrorStream();
                if (inputStream == null) inputStream = c.getInputStream();
                return inputStream;
            } else if (code==HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new EnoviaException("Not found: " + id + " " + fileName);
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return getFileContent(id, fileName);
            }
        } catch (IOException e) {
            if (TRACE) log.fine("Enovia com; getFile2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public void putFileContent(String id, String fileName, InputStream input) throws EnoviaException {

        // The upload notifies the cache under a pseudo-command "<putfile>" with the file name,
        // before the request is made.
        cache.notifySideEffect("<putfile>", new String[] { fileName });

        try {
            URL url = new URL(serverUrl + "/smm/accessor/file?id=" + URLEncoder.encode(id, CHARSET) + "&fn=" + URLEncoder.encode(fileName, CHARSET));
            if (TRACE) log.fine("Enovia com> put file: " + id + " " + fileName);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            injectCookie(c);
            // the content is kept, so that a retry after re-authentication sends it again
            byte[] content;
            try {
                OutputStream os = c.getOutputStream();
                // The whole input is read into memory after the output stream opens; for a large
                // file the full content stays in the heap until the call ends.
                content = input.readAllBytes();
                os.write(content);
                os.close();
            } catch (IOException e) {
                if (TRACE) log.fine("Enovia com; putFile1 exception: " + e);
                throw new EnoviaException(e);
            }
            int code = c.getResponseCode();
            if (TRACE) log.fine("Enovia com< code: " + code);
            saveCookie(c);
            if (code==HttpURLConnection.HTTP_OK) {
                // On success the response stream is only opened and closed to complete the
                // exchange; no body is used.
                c.getInputStream().close();
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                // The retry gets a fresh stream over the kept bytes, because the caller's input
                // stream has already been consumed.
                putFileContent(id, fileName, new ByteArrayInputStream(content));
            }
        } catch (IOException e) {
            if (TRACE) log.fine("Enovia com; putFile2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public InputStream getServerResource(String resourcePath) throws EnoviaException {
        try {
            // The resource path travels URL-encoded as the p parameter, and the result is returned
            // as an open stream in the same way as getFileContent.
            URL url = new URL(serverUrl + "/smm/accessor/serverresource?p=" + URLEncoder.encode(resourcePath, CHARSET));
            if (TRACE) log.fine("Enovia com> get serverresource: " + resourcePath);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(false);
            c.setDoInput(true);
            c.setInstanceFollowRedirects(false);
            injectCookie(c);
            int code = c.getResponseCode();
            if (TRACE) log.fine("Enovia com< code: " + code);
            saveCookie(c);
            if (code==HttpURLConnection.HTTP_OK) {
                InputStream inputStream = c.getErrorStream();
                if (inputStream == null) inputStream = c.getInputStream();
                return inputStream;
            } else if (code==HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new EnoviaException("Not found: " + resourcePath);
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return getServerResource(resourcePath);
            }
        } catch (IOException e) {
            if (TRACE) log.fine("Enovia com; get serverresource exception: " + e);
            throw new EnoviaException(e);
        }
    }

    @Override
    public MetaData getMetaData(Set<String> knownTypes, String language) throws EnoviaException {
        try {
            if (TRACE) log.fine("Enovia com> metadata: ");
            String params = "";
            // The language code is appended without URL-encoding, and no parameter is added when
            // it is null.
            if (language!=null) params = "?lang=" + language;
            URL url = new URL(serverUrl + "/smm/accessor/metadata" + params);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setInstanceFollowRedirects(false);
            injectCookie(c);
            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), CHARSET);
            JsonUtils.writeStringSet(knownTypes, writer);
            writer.close();
            int code = c.getResponseCode();
            if (TRACE) log.fine("Enovia com< code: " + code);
            saveCookie(c);
            if (code==HttpURLConnection.HTTP_OK) {
                JsMetaData result = JsonUtils.readJsMetaData(new InputStreamReader(c.getInputStream(), CHARSET));
                // Stored before the maps are built, so it takes effect even if building them fails
                // afterwards.
                protocolVersion = result.protocolVersion;
                MetaData md = new MetaData();

                md.typeMap = new HashMap<>();
                for (EnoviaType type : result.types) md.typeMap.put(type.name, type);
                // Version 0 shares one map for types and relations; 1 and 2 get a separate
                // relation map and an empty interface map; every other value, including negative
                // ones, also fills the interface map.
                switch (result.protocolVersion) {
					case 0:
						md.relationMap = md.typeMap;
						md.interfaceMap = new HashMap<>();
						break;
					case 1:
					case 2:
						md.relationMap = new HashMap<>();
						for (EnoviaType type : result.relations) md.relationMap.put(type.name, type);
						md.interfaceMap = new HashMap<>();
						break;
					default:
						md.relationMap = new HashMap<>();
						for (EnoviaType type : result.relations) md.relationMap.put(type.name, type);
						md.interfaceMap = new HashMap<>();
						for (EnoviaInterface iface : result.interfaces) md.interfaceMap.put(iface.name, iface);
						break;
				}

                md.nlsMap = result.nlsMap;
                // Only the requested language is recorded as known, so the set is empty when
                // language is null.
                md.nlsKnownLanguages = new HashSet<>();
                md.maskMap = result.maskMap;
                if (language!=null) md.nlsKnownLanguages.add(language);

                // The server version string is copied as it is received.
                md.matrixVersionString = result.matrixVersionString;

                if (TRACE) log.fine("Enovia com< result: " + md);
                return md;
            } else {
                EnoviaException ee = handleResponseCodeError(c, true);
                if (ee!=null) throw ee;
                if (!connected) throw ee;
                return getMetaData(knownTypes, language);
            }
        } catch (EnoviaException e) {
            if (TRACE) log.fine("Enovia com; getMetaData1 exception: " + e);
            throw e;
        } catch (Exception e) {
            if (TRACE) log.fine("Enovia com; getMetaData2 exception: " + e);
            throw new EnoviaException(e);
        }
    }

	@Override
	public void signURLConnection(URLConnection connection) {
		injectCookie(connection);
	}

	/**
	 * Copies in blocks of 4096 bytes until read returns -1, and closes neither stream.
	 */
	protected static void copyBytes(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] b = new byte[4096];
        int l = 0;
        while ((l = inputStream.read(b)) != -1) {
            outputStream.write(b, 0, l);
        }
    }


    /**
     * Field names and submit value of the CAS login form posted by casAuthentication.
     */
    protected static String PARAM_EVENT_ID = "_eventId";
    protected static String PARAM_USERNAME = "username";
    protected static String PARAM_PASSWORD = "password";
    protected static String PARAM_LOGIN_TICKET = "lt";
    protected static String VALUE_SUBMIT = "submit";

    /**
     * GETs the CAS location with the stored cookies. A 302 means the CAS session is still valid
     * and points to a ticket URL to validate. Otherwise the login ticket is taken from the page
     * and, when credentials are given, the form is posted; only a 302 answer to that post leads to
     * validation. connected is set only through validateCasTicket.
     */
    protected void casAuthentication(String location, String login, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
        c.setInstanceFollowRedirects(false);
        injectCookie(c);
        // getInputStream throws IOException on a 4xx or 5xx status, so an error page from CAS ends
        // the method with that exception.
        String content = getResponseContent(c);
        saveCookie(c);
        if (c.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP) {
            String ticketUrl = c.getHeaderField("Location");
            validateCasTicket(ticketUrl);
        } else {
            String loginTicket = extractLoginTicket(content);

            if (TRACE) log.fine("Enovia com> loginTicket " + loginTicket);

            // With null credentials, as in a re-login from handleResponseCodeError, the form is
            // never posted and connected stays false.
            if (loginTicket != null && login != null && password != null) {
                if (TRACE) log.fine("Enovia com> fill authentication form");


                StringBuilder data = new StringBuilder();
                data.append(PARAM_LOGIN_TICKET).append("=").append(URLEncoder.encode(loginTicket, CHARSET))
                        .append("&").append(PARAM_USERNAME).append("=").append(URLEncoder.encode(login, CHARSET))
                        .append("&").append(PARAM_PASSWORD).append("=").append(URLEncoder.encode(password, CHARSET))
                        .append("&").append("rememberMe").append("=").append("on")
                        .append("&").append(PARAM_EVENT_ID).append("=").append(VALUE_SUBMIT);

                c = (HttpURLConnection) new URL(location).openConnection();
                injectCookie(c);
                c.setRequestMethod("POST");
                c.setInstanceFollowRedirects(false);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the character count, which equals the byte count because every
                // value is URL-encoded into ASCII.
                c.setRequestProperty("Content-Length", String.valueOf(data.length()));
                OutputStream output = c.getOutputStream();
                output.write(data.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                // getHeaderFields in saveCookie completes the POST, so cookies from its response
                // are stored before the status is checked.
                saveCookie(c);
                if (c.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP) {
                    String ticketUrl = c.getHeaderField("Location");
                    validateCasTicket(ticketUrl);
                }

            }
        }
    }

    /**
     * A URL whose query lacks "ticket=" is ignored, leaving connected unchanged.
     */
    protected void validateCasTicket(String ticketUrl) throws IOException {
        URL url = new URL(ticketUrl);
        if (url.getQuery()!=null && url.getQuery().contains("ticket=")) {
            if (TRACE) log.fine("Enovia com> validate ticket on " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            handleRedirectionChain(c);
            saveCookie(c);
        }
    }

    /**
     * Both 200 and 302 count as a valid session; any other status leaves connected as it was and
     * only logs the body when tracing.
     */
    protected void handleRedirectionChain(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_TEMP) {
            connected = true;
        } else {
            if (TRACE) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream inputStream = c.getErrorStream();
                if (inputStream != null) copyBytes(inputStream, bytes);
                String msg = new String(bytes.toByteArray());
                log.fine("Enovia com; connect response: " + code + " " + msg);
            }
        }
    }

    protected void authentication(String login, String password) throws IOException, EnoviaException {
        // The original query string, if any, is kept on the login URL; for example query a=1 gives
        // serverUrl/servlet/login?a=1.
        String queryPart = (query != null && query.length() > 0) ? "?" + query : "";
        URL u = new URL(serverUrl + LOGIN_SERVLET + queryPart);

        if (TRACE) log.fine("Enovia com> connect to " + u);

        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(false);
        c.setDoInput(true);

        injectCookie(c);

        String loginPass = login + ":" + password;

        // The header is Base64 of "login:password" in ISO-8859-1; for login "u" and password "p"
        // it encodes the bytes of "u:p".
        c.addRequestProperty("Authorization", "Basic " + com.lanvebex.system_cockpit.accessor.enovia.util.Base64.encodeBytes(loginPass.getBytes("ISO-8859-1")));

        int code = c.getResponseCode();

        if (TRACE) log.fine("Enovia com>Response: " + code);
        saveCookie(c);
        if (code==HttpURLConnection.HTTP_OK) {
            connected = true;
        } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
            String location = c.getHeaderField("Location");

            if (TRACE) log.fine("Enovia com> redirection " + location);

            if (location.startsWith(serverUrl)) {
                URL redirect = new URL(location);

                if (TRACE) log.fine("Enovia com> redirect to " + redirect);

                c = (HttpURLConnection) redirect.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setDoOutput(false);
                c.setDoInput(true);
                injectCookie(c);
                c.addRequestProperty("Authorization", "Basic " + com.lanvebex.system_cockpit.accessor.enovia.util.Base64.encodeBytes(loginPass.getBytes("ISO-8859-1")));
                code = c.getResponseCode();
                if (TRACE) log.fine("Enovia com>Response: " + code);
                saveCookie(c);
                if (code != HttpURLConnection.HTTP_OK) {
                    // handleResponseCodeError is called with loadError false, so a 400 here
                    // becomes a plain "HTTP 400" exception.
                    throw handleResponseCodeError(c, false);
                }
                connected = true;
            } else {
                casAuthentication(location, login, password);
            }
        } else {
            // Any first answer other than 200 or 302 ends the login with an exception built from
            // the status.
            throw handleResponseCodeError(c, false);
        }

    }

    /**
     * Returns null when the connection URL is not a valid URI, after printing the stack trace.
     */
    protected static URI getUri(URLConnection connection) {
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void saveCookie(URLConnection connection) {
        try {
            // Hands all response headers to the manager, which stores the cookies from the
            // Set-Cookie headers for this URI.
            cookieManager.put(getUri(connection), connection.getHeaderFields());
            if (TRACE) {
                URI uri = getUri(connection);
                Map<String, List<String>> m = cookieManager.get(uri, connection.getHeaderFields());
                // With tracing on, logs how many cookies would be sent back to this URI, not how
                // many the response set.
                List<String> cookies = m.get("Cookie");
                log.fine((cookies == null ? 0 : cookies.size()) + " cookie(s) on " + uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void injectCookie(URLConnection connection) {
        try {

            // Asks the manager for the cookies matching this URI and joins them with ";" into one
            // Cookie header, replacing any Cookie header already on the request.
            Map<String, List<String>> m = cookieManager.get(getUri(connection), connection.getRequestProperties());
            StringBuilder b = new StringBuilder();
            for (String s : m.get("Cookie")) {
                if (b.length()>0) b.append(";");
                b.append(s);
            }
            if (TRACE) {
                URI uri = getUri(connection);
                log.fine(m.get("Cookie").size() + " cookie(s) on " + uri);
            }
            // When no stored cookie matches, the joined string is empty and the header is still
            // set.
            connection.setRequestProperty("Cookie", b.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body as UTF-8 in 8196-byte blocks and closes the stream even when reading
     * fails.
     */
    protected String getResponseContent(URLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = conn.getInputStream();
        try {
            byte[] b = new byte[8196];
            int i = inputStream.read(b);
            while (i != -1) {
                sb.append(new String(b, 0, i, StandardCharsets.UTF_8));
                i = inputStream.read(b);
            }
        } finally {
            if (inputStream != null) inputStream.close();
        }
        return sb.toString();
    }

    protected String extractLoginTicket(CharSequence responseBody) {
        // First takes any text starting with "LT-" up to the next double quote, for example
        // LT-42-abc from value="LT-42-abc"; failing that, the value of an input named lt;
        // otherwise returns null.
        Matcher m = Pattern.compile("(LT-[^\"]*)").matcher(responseBody);
        if (m.find()) {
            return m.group(1);
        } else {
            m = Pattern.compile("name=\"lt\" +value=\"([^\"]*)\"").matcher(responseBody);
            if (m.find()) {
                return m.group(1);
            } else {
                return null;
            }
        }
    }

}
