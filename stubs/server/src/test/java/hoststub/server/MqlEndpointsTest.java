package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient.Query;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaSmmClient;

import matrix.util.Version;

/**
 * /mql, /mqls and /mqlt of the accessor on the launched web application.
 */
class MqlEndpointsTest {

    private static String cookie;

    /** The key the client sends, read from the client itself. */
    static String apiKey() throws Exception {
        Field f = EnoviaSmmClient.class.getDeclaredField("API_KEY");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** POSTs JSON in a signed-in session; {@code key} null sends no apikey. */
    static WebApp.Answer post(String path, String key, String json) throws Exception {
        if (cookie == null) cookie = WebApp.signIn();
        String query = key == null ? "" : (path.contains("?") ? "&" : "?") + "apikey=" + key;
        return WebApp.call("POST", "/smm/accessor" + path + query, json.getBytes(StandardCharsets.UTF_8),
                "Content-Type", "application/json", "Cookie", cookie);
    }

    static String command(String command, String... parameters) {
        StringBuilder sb = new StringBuilder("{\"command\":\"").append(command).append("\",\"parameters\":[");
        for (int i = 0; i < parameters.length; i++) sb.append(i > 0 ? "," : "").append('"').append(parameters[i]).append('"');
        return sb.append("]}").toString();
    }

    static EnoviaSmmClient client() throws Exception {
        return new EnoviaSmmClient(WebApp.url(), WebApp.USER, WebApp.PASSWORD, null);
    }

    @Test
    void mqlReadsTheStoreAndSeesWhitelistedWrites() throws Exception {
        EnoviaSmmClient c = client();
        assertEquals("Seed Doc|Seed document", c.evalMatrixQuery("print bus $1 $2 $3 select $4 $5 dump $6",
                "Document", "Seed Doc", "A", "name", "attribute[Title]", "|"));
        c.evalMatrixQuery("add bus $1 $2 $3", "System Scope", "Mql Scope", "A");
        String scope = c.evalMatrixQuery("print bus $1 $2 $3 select $4 dump", "System Scope", "Mql Scope", "A", "id");
        String doc = c.evalMatrixQuery("print bus $1 $2 $3 select $4 dump", "Document", "Seed Doc", "A", "id");
        c.evalMatrixQuery("connect bus $1 relationship $2 to $3", scope, "System Scope Entities", doc);
        assertEquals("Seed Doc", c.evalMatrixQuery("print bus $1 select $2 dump", scope, "from[System Scope Entities].to.name"));
    }

    @Test
    void mqlRefusals() throws Exception {
        String key = apiKey();
        WebApp.Answer unlisted = post("/mql", key, command("list type $1", "*"));
        assertEquals(400, unlisted.status);
        assertTrue(unlisted.body.contains("Query execution failure"), unlisted.body);
        assertEquals(403, post("/mql", null, command("version")).status);
        assertEquals(403, post("/mql", "wrong", command("version")).status);
        assertEquals(405, WebApp.call("GET", "/smm/accessor/mql?apikey=" + key, null, "Cookie", cookie).status);
    }

    @Test
    void mqlsStreamsTextForReadAndWrite() throws Exception {
        String key = apiKey();
        WebApp.Answer write = post("/mqls", key, command("add bus $1 $2 $3 Title $4", "Workspace Vault", "Mqls Folder", "A", "Streamed"));
        assertEquals(200, write.status, write.body);
        WebApp.Answer read = post("/mqls", key, command("temp query bus $1 $2 $3 select $4 dump $5",
                "Workspace Vault", "Mqls*", "*", "attribute[Title]", "|"));
        assertEquals(200, read.status);
        assertTrue(read.contentType.startsWith("text/plain"), read.contentType);
        assertEquals("Workspace Vault|Mqls Folder|A|Streamed", read.body);
    }

    @Test
    void mqltAnswersInOrderPerFlag() throws Exception {
        // g, without flags: a write and a read in one batch
        List<String> g = client().evalTransactionMatrixQueries(Arrays.asList(
                new Query("add bus $1 $2 $3", "Root Analysis Type", "Mqlt Analysis", "A"),
                new Query("print bus $1 $2 $3 select $4 dump", "Root Analysis Type", "Mqlt Analysis", "A", "current")), null);
        assertEquals(Arrays.asList("", "ACTIVE"), g);
        String key = apiKey();
        String read = "{\"command\":\"print bus $1 $2 $3 select $4 dump\",\"parameters\":[\"Document\",\"Seed Doc\",\"A\",\"name\"]}";
        String version = "{\"command\":\"version\",\"parameters\":[]}";
        String missing = "{\"command\":\"print bus $1 select $2 dump\",\"parameters\":[\"no such id\",\"name\"]}";
        // a control character in a result is escaped in the JSON string
        hoststub.Kernel.get().runScript("add bus 'Workspace Vault' 'Mqlt Control' A Title 'a\u0001b';", WebApp.USER);
        String control = "{\"command\":\"print bus $1 $2 $3 select $4 dump\",\"parameters\":[\"Workspace Vault\",\"Mqlt Control\",\"A\",\"attribute[Title]\"]}";
        for (String f : new String[] {"m", "k"}) {
            WebApp.Answer ok = post("/mqlt", key, "{\"queries\":[" + read + "," + version + "],\"flags\":\"" + f + "\"}");
            assertEquals("{\"results\":[{\"result\":\"Seed Doc\"},{\"result\":\"" + Version.getVersionString() + "\"}]}", ok.body, f);
            assertEquals("{\"results\":[{\"result\":\"a\\u0001b\"}]}", post("/mqlt", key, "{\"queries\":[" + control + "],\"flags\":\"" + f + "\"}").body, f);
            WebApp.Answer failed = post("/mqlt", key, "{\"queries\":[" + version + "," + missing + "],\"flags\":\"" + f + "\"}");
            assertEquals(200, failed.status, f);
            assertTrue(failed.body.matches("(?s)\\{\"results\":\\[\\{\"result\":\"[^\"]+\"},\\{\"error\":.*does not exist.*"), failed.body);
        }
    }
}
