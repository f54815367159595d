package hoststub.server;

import static hoststub.server.WebApp.PASSWORD;
import static hoststub.server.WebApp.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.authentication.casclient.CASClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaAuthenticationException;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClientFactory;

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

    @Test
    void logoutEndsTheSession() throws Exception {
        EnoviaClient client = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        client.logout();
        assertFalse(client.isConnected());
        EnoviaAuthenticationException e = assertThrows(EnoviaAuthenticationException.class, () -> client.evalSpecialQuery("getCurrentRole"));
        assertEquals("Authentication needed", e.getMessage());
    }
}
