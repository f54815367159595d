package hoststub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;

/**
 * The launched web application, started once for all tests of the JVM, and plain HTTP calls to it.
 */
public final class WebApp {

    public static final String CONTEXT_PATH = "/plm";
    public static final String USER = "creator";
    public static final String PASSWORD = "Creator1";

    static Tomcat tomcat;
    static Tomcat casTomcat;

    private WebApp() {
    }

    /** The server URL, as a client of the web application names it. */
    public static synchronized String url() throws Exception {
        if (tomcat == null) tomcat = Launcher.start(0, CONTEXT_PATH);
        return "http://localhost:" + tomcat.getConnector().getLocalPort() + CONTEXT_PATH;
    }

    /** A second launch, on the same kernel, with the sign-in stand-in on (setting hoststub.cas). */
    public static synchronized String casUrl() throws Exception {
        if (casTomcat == null) {
            System.setProperty("hoststub.cas", "true");
            try {
                casTomcat = Launcher.start(0, CONTEXT_PATH);
            } finally {
                System.clearProperty("hoststub.cas");
            }
        }
        return "http://localhost:" + casTomcat.getConnector().getLocalPort() + CONTEXT_PATH;
    }

    /** An answer: status, body, and the session cookie if one was set. */
    public static final class Answer {
        public int status;
        public String body;
        public String contentType;
        public String cookie;
    }

    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends a request; headers come as name, value pairs. */
    public static Answer call(String method, String path, byte[] body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.contentType = c.getContentType();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) a.cookie = setCookie.split(";")[0];
        try (InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            a.body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        }
        return a;
    }

    /** Signs in through /servlet/login and answers the session cookie. */
    public static String signIn() throws Exception {
        return call("GET", "/servlet/login", null, "Authorization", basic(USER, PASSWORD)).cookie;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
