package hoststub.server;

import static hoststub.server.WebApp.PASSWORD;
import static hoststub.server.WebApp.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.authentication.casclient.CASClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaAuthenticationException;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClientFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The client library's ways in: Basic, the sign-in stand-in (CAS), a service ticket, a session cookie; and logout.
 */
class ClientSignInTest {

    static final String PRINT = "print bus $1 $2 $3 select $4 dump";
    static final String[] SEED_TITLE = {"Document", "Seed Doc", "A", "attribute[Title]"};

    @Test
    void basicCasAndSessionCookieEachGiveAWorkingClient() throws Exception {
        EnoviaClient basic = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        assertEquals("Seed document", basic.evalMatrixQuery(PRINT, SEED_TITLE));
        // /servlet/login redirects to the login page outside the web application: LT, form post, ST, root
        EnoviaClient cas = EnoviaClientFactory.createRemoteClient(WebApp.casUrl(), USER, PASSWORD, null, null);
        assertEquals("Seed document", cas.evalMatrixQuery(PRINT, SEED_TITLE));
        EnoviaClient cookie = EnoviaClientFactory.createRemoteClient(WebApp.url(), null, null, null, WebApp.signIn());
        assertEquals("Seed document", cookie.evalMatrixQuery(PRINT, SEED_TITLE));
    }

    @Test
    void serviceTicketFromTheHostSignInClientIsAcceptedOnce() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(WebApp.casUrl() + "/servlet/login").openConnection();
        login.setInstanceFollowRedirects(false);
        String ticketUrl = new CASClient().authenticate(login.getResponseCode(), login.getHeaderFields(), USER, PASSWORD);
        String ticket = ticketUrl.substring(ticketUrl.indexOf("ticket=") + "ticket=".length());

        EnoviaClient client = EnoviaClientFactory.createRemoteClientWithTicket(WebApp.casUrl(), ticket);
        assertEquals("Seed document", client.evalMatrixQuery(PRINT, SEED_TITLE));
        assertThrows(EnoviaAuthenticationException.class, () -> EnoviaClientFactory.createRemoteClientWithTicket(WebApp.casUrl(), ticket));
    }

    @Test
    void wrongPasswordFailsWithBasicAndWithCas() {
        assertThrows(EnoviaAuthenticationException.class, () -> EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, "wrong", null, null));
        assertThrows(EnoviaAuthenticationException.class, () -> EnoviaClientFactory.createRemoteClient(WebApp.casUrl(), USER, "wrong", null, null));
    }

    /** A server whose session has expired at the first upload: it redirects to a sign-in that answers with a ticket at once. */
    static class ExpiredSessionServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        final List<String> uploads = new ArrayList<>();

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String base = request.getRequestURL().substring(0, request.getRequestURL().length() - request.getPathInfo().length());
            if ("/smm/accessor/file".equals(request.getPathInfo())) {
                uploads.add(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                if (uploads.size() == 1) response.sendRedirect(base + "/login");
            } else if ("/login".equals(request.getPathInfo())) {
                response.sendRedirect(base + "/?ticket=ST-1");
            }
        }
    }

    @Test
    void uploadAfterARedirectAndSignInAgainSendsTheWholeFile() throws Exception {
        String url = WebApp.url();
        Context ctx = (Context) WebApp.tomcat.getHost().findChild(WebApp.CONTEXT_PATH);
        ExpiredSessionServlet expired = new ExpiredSessionServlet();
        Tomcat.addServlet(ctx, "expiredSession", expired);
        ctx.addServletMappingDecoded("/test/expired/*", "expiredSession");

        EnoviaClient client = EnoviaClientFactory.createRemoteClient(url + "/test/expired", null, null, null, "JSESSIONID=expired");
        client.putFileContent("1.1", "notes.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("hello", "hello"), expired.uploads);
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        EnoviaClient client = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        client.logout();
        assertFalse(client.isConnected());
        EnoviaAuthenticationException e = assertThrows(EnoviaAuthenticationException.class, () -> client.evalSpecialQuery("getCurrentRole"));
        assertEquals("Authentication needed", e.getMessage());
    }
}
