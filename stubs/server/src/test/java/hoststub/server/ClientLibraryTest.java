package hoststub.server;

import static hoststub.server.ClientSignInTest.PRINT;
import static hoststub.server.WebApp.PASSWORD;
import static hoststub.server.WebApp.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;
import com.lanvebex.system_cockpit.accessor.enovia.mask.Mask;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClientFactory;

import hoststub.Kernel;

/**
 * What the client library adds on top of the server: the cache of pure queries, and MetaData's lookups.
 */
class ClientLibraryTest {

    @Test
    void pureQueriesAreCachedUntilASideEffect() throws Exception {
        Kernel.get().runScript("add bus Document 'Client Cache Doc' A Title one;", USER);
        EnoviaClient client = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        String[] title = {"Document", "Client Cache Doc", "A", "attribute[Title]"};
        assertEquals("one", client.evalMatrixQuery(PRINT, title));
        Kernel.get().runScript("mod bus Document 'Client Cache Doc' A Title two;", USER);
        assertEquals("one", client.evalMatrixQuery(PRINT, title), "answered from the cache");
        String id = client.evalMatrixQuery(PRINT, "Document", "Client Cache Doc", "A", "id");
        client.evalMatrixQuery("modify bus $1 $2 $3", id, "Title", "three");
        assertEquals("three", client.evalMatrixQuery(PRINT, title));
    }

    @Test
    void nonAsciiTextWrittenThroughTheClientReadsBack() throws Exception {
        Kernel.get().runScript("add bus Document 'Client Text Doc' A;", USER);
        EnoviaClient client = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        String id = client.evalMatrixQuery(PRINT, "Document", "Client Text Doc", "A", "id");
        client.evalMatrixQuery("modify bus $1 $2 $3", id, "Title", "kiwi \u00fc \u20ac");
        assertEquals("kiwi \u00fc \u20ac", client.evalMatrixQuery(PRINT, "Document", "Client Text Doc", "A", "attribute[Title]"));
    }

    @Test
    void metaDataLookups() throws Exception {
        EnoviaClient client = EnoviaClientFactory.createRemoteClient(WebApp.url(), USER, PASSWORD, null, null);
        MetaData md = client.getMetaData(Set.of("Document", "Vaulted Objects"), "fr");

        assertTrue(md.isAssignableFromType("Document", "Technical Document"));
        assertFalse(md.isAssignableFromType("Technical Document", "Document"));
        assertTrue(md.isAssignableFromRelation("Vaulted Objects", "Vaulted Documents Rev2"));

        // only essential types come with their icon; the others take their parent's until getAllIconPaths
        assertEquals("common/images/iconSmallDocument.gif", md.searchIconPath("Technical Document"));
        md.updateAllIconPaths(client);
        assertEquals("common/images/iconSmallTechnicalDocument.gif", md.searchIconPath("Technical Document"));
        assertNull(md.searchIconPath("Vaulted Objects"));

        Mask inherited = md.getTypeMask("Technical Document", "edit", "DESIGN");
        assertEquals("Technical Document", inherited.typename);
        assertEquals("[Title]", inherited.toString());
        assertFalse(inherited.get(0).writable, "DESIGN's Document mask");
        assertEquals("[Title, Originator]", md.getTypeMask("Document", "edit", "NO SUCH CONTEXT").toString(), "DEFAULT");

        assertEquals("Dossier", md.localizeType("Workspace%20Vault", "fr"));
        assertEquals("Titre", md.localizeAttribute("Title", "fr"));
        // dictionary keys keep the spaces of the names; a prefixed hit serves the plain lookup after it
        md.dictionaryNLS.put("fr", new HashMap<>(Map.of("Attribute.Reference Document.Link Status", "Statut du lien")));
        assertEquals("Statut du lien", md.localizeAttribute("Link Status", List.of("Vaulted Objects", "Reference Document"), "fr"));
        assertEquals("Statut du lien", md.localizeAttribute("Link Status", "fr"));
        assertEquals("System Scope", md.localizeType("System%20Scope", "fr"), "no entry: the name");
    }
}
