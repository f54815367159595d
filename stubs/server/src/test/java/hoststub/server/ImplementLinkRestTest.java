package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The implement-link REST services (008_rest), deployed by Jersey at the application's path /smm, in a
 * signed-in session.
 */
class ImplementLinkRestTest {

    static final String ROUTES = "/smm/rflp:implement/v1";

    @Test
    void everyRouteRefusesForWantOfALicence() throws Exception {
        WebApp.Answer a = WebApp.call("GET", ROUTES + "/implementing/reference/any", null, "Cookie", WebApp.signIn());
        assertEquals(401, a.status, a.body);
        assertTrue(a.body.contains("CATTRA_AP not authorized . ARC not authorized . SAX not authorized . "), a.body);
    }

    @Test
    void writeWithoutCsrfTokenRefused() throws Exception {
        WebApp.Answer a = WebApp.call("POST", ROUTES + "/scopeLinks", "[]".getBytes(StandardCharsets.UTF_8),
                "Cookie", WebApp.signIn(), "Content-Type", "application/json");
        assertEquals(401, a.status, a.body);
        assertTrue(a.body.contains("Invalid or missing CSRF token or Security Context"), a.body);
    }
}
