package hoststub.server;

import static hoststub.server.WebApp.basic;
import static hoststub.server.WebApp.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Sign-in to the accessor: the host's login page, the servlet's own Basic header, and logout.
 */
class SignInTest {

    @Test
    void sessionFromLoginServesAccessorUntilLogout() throws Exception {
        String cookie = WebApp.signIn();
        assertNotNull(cookie);
        assertEquals(200, call("GET", "/smm/accessor/connect", null, "Cookie", cookie).status);
        assertEquals(200, call("POST", "/servlet/logout", null, "Cookie", cookie).status);
        WebApp.Answer after = call("GET", "/smm/accessor/connect", null, "Cookie", cookie);
        assertEquals(401, after.status);
        assertTrue(after.body.contains("Authentication needed"), after.body);
    }

    @Test
    void basicHeaderOnTheAccessorItself() throws Exception {
        WebApp.Answer ok = call("GET", "/smm/accessor/connect", null, "Authorization", basic(WebApp.USER, WebApp.PASSWORD));
        assertEquals(200, ok.status);
        assertEquals("", ok.body);
        WebApp.Answer wrong = call("GET", "/smm/accessor/connect", null, "Authorization", basic(WebApp.USER, "wrong"));
        assertEquals(401, wrong.status);
        assertTrue(wrong.body.contains("invalid user name or password"), wrong.body);
    }

    @Test
    void basicHeaderPostKeepsItsBody() throws Exception {
        String auth = basic(WebApp.USER, WebApp.PASSWORD);
        WebApp.Answer meta = call("POST", "/smm/accessor/metadata", "[\"Document\"]".getBytes(StandardCharsets.UTF_8),
                "Authorization", auth, "Content-Type", "application/json");
        assertEquals(200, meta.status, meta.body);
        assertTrue(meta.body.contains("\"Technical Document\""), meta.body);
        hoststub.Kernel.get().runScript("add bus Document 'Basic Doc' A;", WebApp.USER);
        String file = "/smm/accessor/file?fn=basic.txt&id=" + hoststub.Kernel.get().find("Document", "Basic Doc", "A").id;
        assertEquals(200, call("POST", file, "posted".getBytes(StandardCharsets.UTF_8), "Authorization", auth,
                "Content-Type", "application/octet-stream").status);
        assertEquals("posted", call("GET", file, null, "Authorization", auth).body);
    }
}
