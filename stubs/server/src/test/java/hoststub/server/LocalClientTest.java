package hoststub.server;

import static hoststub.server.ClientSignInTest.PRINT;
import static hoststub.server.ClientSignInTest.SEED_TITLE;
import static hoststub.server.WebApp.PASSWORD;
import static hoststub.server.WebApp.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClientFactory;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The local clients, running in the process of the stand-in kernel, against the launch with the sign-in stand-in on.
 */
class LocalClientTest {

    private static String ask(EnoviaClient client) throws EnoviaException {
        return client.evalMatrixQuery(PRINT, SEED_TITLE) + "|" + client.evalSpecialQuery("getCurrentRole");
    }

    /** A servlet of the web application that works through the session client of its request. */
    static class SessionClientServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                EnoviaClient client = EnoviaClientFactory.createLocalClient("", null, null);
                client.update(request, null);
                response.getWriter().write(ask(client));
            } catch (EnoviaException e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            }
        }
    }

    @Test
    void sessionClientFromTheRequest() throws Exception {
        String url = WebApp.casUrl();
        Context ctx = (Context) WebApp.casTomcat.getHost().findChild(WebApp.CONTEXT_PATH);
        Tomcat.addServlet(ctx, "sessionClient", new SessionClientServlet());
        ctx.addServletMappingDecoded("/test/sessionclient", "sessionClient");

        EnoviaClient remote = EnoviaClientFactory.createRemoteClient(url, USER, PASSWORD, null, null);
        HttpURLConnection signed = (HttpURLConnection) new URL(url + "/test/sessionclient").openConnection();
        remote.signURLConnection(signed);
        try (InputStream in = signed.getInputStream()) {
            assertEquals("Seed document|ctx::VPLMProjectLeader.Company Name.Common Space", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpURLConnection anonymous = (HttpURLConnection) new URL(url + "/test/sessionclient").openConnection();
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(new String(anonymous.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("ENOVIA: not logged in"));
    }

    @Test
    void mkOdt2FromServerUrlAndCredentials() throws Exception {
        EnoviaClient client = EnoviaClientFactory.createLocalClient("MkOdt2", WebApp.casUrl(), new String[] {USER, PASSWORD});
        assertEquals("Seed document|ctx::VPLMProjectLeader.Company Name.Common Space", ask(client));
        assertThrows(EnoviaException.class, () -> EnoviaClientFactory.createLocalClient("NoSuchVersion", null, null));
        EnoviaException noCredentials = assertThrows(EnoviaException.class, () -> EnoviaClientFactory.createLocalClient("MkOdt2", WebApp.casUrl(), null));
        assertInstanceOf(NullPointerException.class, noCredentials.getCause(), "the constructor's own failure");
    }

    /**
     * MkOdt reads its environment: it runs in a child process (with a kernel of its own) started with it, beside
     * MkOdt2; both load with a view list (ADL_ODT_CONCATENATION) and no separator set.
     */
    @Test
    void mkOdtFromItsEnvironment() throws Exception {
        URL url = new URL(WebApp.casUrl());
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dhoststub.seed=" + System.getProperty("hoststub.seed"),
                LocalClientTest.class.getName(), WebApp.casUrl());
        pb.environment().putAll(Map.of("ODTEnoviaProtocol", "http", "ODTEnoviaServer", url.getAuthority(),
                "ODTEnoviaRootURI", url.getPath().substring(1), "ODTEnoviaUser", USER, "ODTEnoviaPasswd", PASSWORD,
                "ODTEnoviaContext", "VPLMCreator.Company Name.Common Space", "ADL_ODT_CONCATENATION", System.getProperty("java.io.tmpdir")));
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process child = pb.start();
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals("Seed document|ctx::VPLMCreator.Company Name.Common Space|Seed document|ctx::VPLMProjectLeader.Company Name.Common Space", out);
    }

    /** The child process of {@link #mkOdtFromItsEnvironment()}. */
    public static void main(String[] args) throws Exception {
        System.out.print(ask(EnoviaClientFactory.createLocalClient("MkOdt", null, null)) + "|"
                + ask(EnoviaClientFactory.createLocalClient("MkOdt2", args[0], new String[] {USER, PASSWORD})));
    }
}
