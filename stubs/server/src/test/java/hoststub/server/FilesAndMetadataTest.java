package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaSmmClient;

import matrix.util.Version;

/**
 * /file, /serverresource, /metadata and /vplm of the accessor on the launched web application.
 */
class FilesAndMetadataTest {

    private static WebApp.Answer get(String path) throws Exception {
        return WebApp.call("GET", "/smm/accessor" + path, null, "Authorization", WebApp.basic(WebApp.USER, WebApp.PASSWORD));
    }

    @Test
    void fileInAndOutOfTheGenericFormat() throws Exception {
        EnoviaSmmClient c = MqlEndpointsTest.client();
        hoststub.Kernel.get().runScript("add bus Document 'File Doc' A;", WebApp.USER);
        String id = c.evalMatrixQuery("print bus $1 $2 $3 select $4 dump", "Document", "File Doc", "A", "id");
        c.putFileContent(id, "notes é.txt", new ByteArrayInputStream("file content é".getBytes(StandardCharsets.UTF_8)));
        assertEquals("generic", c.evalMatrixQuery("print bus $1 select $2 dump", id, "format.name"));
        assertEquals("file content é", new String(c.getFileContent(id, "notes é.txt").readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(400, get("/file?id=no-such-object&fn=x.txt").status);
        assertEquals(400, get("/file?id=" + id + "&fn=other.txt").status);
        EnoviaException badName = assertThrows(EnoviaException.class,
                () -> c.putFileContent(id, "../x.txt", new ByteArrayInputStream(new byte[1])));
        assertTrue(badName.getMessage().contains("invalid fileName"), badName.getMessage());
    }

    @Test
    void serverResourceFromTheWebApplication() throws Exception {
        WebApp.Answer sample = get("/serverresource?p=/smm/sample.txt");
        assertEquals(200, sample.status);
        assertEquals("sample web resource\n", sample.body);
        assertEquals("smm class resource\n", get("/serverresource?p=/WEB-INF/classes/CATSmmSample.txt").body);
        WebApp.Answer hidden = get("/serverresource?p=/WEB-INF/classes/Other.txt");
        assertEquals(400, hidden.status);
        assertTrue(hidden.body.contains("Unknown resource"), hidden.body);
        assertEquals(400, get("/serverresource?p=/smm/none.txt").status);
    }

    @Test
    void metadataOfTheSelectedTypes() throws Exception {
        MetaData md = MqlEndpointsTest.client().getMetaData(new HashSet<>(Arrays.asList("Document", "Vaulted Objects")), "fr");
        assertEquals(Set.of("Document", "Technical Document"), md.typeMap.keySet());
        assertEquals("Common", md.typeMap.get("Document").packageName);
        // subtypes of a selected type come along, with their supertype named
        assertEquals(Set.of("Vaulted Objects", "Vaulted Documents Rev2"), md.relationMap.keySet());
        assertEquals("Vaulted Objects", md.relationMap.get("Vaulted Documents Rev2").superTypeName);
        assertEquals(Set.of("Classified Item"), md.interfaceMap.keySet());
        assertEquals(Set.of("DEFAULT", "DESIGN"), md.maskMap.keySet());
        for (Map<String, ?> masks : md.maskMap.values()) assertEquals(Set.of("Document"), masks.keySet());
        assertEquals("Dossier", md.nlsMap.get("fr.type.Workspace Vault"));
        assertEquals(Version.getVersionString(), md.matrixVersionString);
    }
}
