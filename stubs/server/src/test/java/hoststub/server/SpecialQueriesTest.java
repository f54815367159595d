package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaSmmClient;

/**
 * /special: every case of the server-side special queries, through the client.
 */
class SpecialQueriesTest {

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pagesOnlyForSmmNames() throws Exception {
        EnoviaSmmClient c = MqlEndpointsTest.client();
        c.evalSpecialQuery("writePage", "CATSmmSpecialPage", base64("première"));
        assertEquals("première", c.evalSpecialQuery("getPage", "CATSmmSpecialPage"));
        c.evalSpecialQuery("writePage", "CATSmmSpecialPage", base64("second {x}"));
        assertEquals("second {x}", c.evalSpecialQuery("getPage", "CATSmmSpecialPage"));
        EnoviaException refused = assertThrows(EnoviaException.class, () -> c.evalSpecialQuery("writePage", "SpecialPage", base64("x")));
        assertTrue(refused.getMessage().contains("No access"), refused.getMessage());
        hoststub.Kernel.get().runScript("add page SpecialOther content 'other';", WebApp.USER);
        assertEquals("", c.evalSpecialQuery("getPage", "SpecialOther"));
    }

    @Test
    void rolesAndIcons() throws Exception {
        EnoviaSmmClient c = MqlEndpointsTest.client();
        String leader = "ctx::VPLMProjectLeader.Company Name.Common Space";
        String creator = "ctx::VPLMCreator.Company Name.Common Space";
        assertEquals(leader + "," + creator, c.evalSpecialQuery("getPossibleRoles"));
        try {
            assertEquals(creator, c.evalSpecialQuery("setCurrentRole", "VPLMCreator.Company Name.Common Space"));
            assertEquals(creator, c.evalSpecialQuery("getCurrentRole"));
        } finally {
            c.evalSpecialQuery("setCurrentRole", leader);
        }
        assertEquals("common/images/iconSmallDocument.gif,snresources/images/icons/small/I_Folder.png,-",
                c.evalSpecialQuery("getAllIconPaths", "Document,Workspace Vault,System Scope"));
    }

    @Test
    void schemaQueries() throws Exception {
        EnoviaSmmClient c = MqlEndpointsTest.client();
        assertTrue(c.evalSpecialQuery("getPolicyInfo", "Document Release").contains("{{majorsequence} {{0} {A,B,C,D,E}}}"));
        assertTrue(c.evalSpecialQuery("getTypePolicies", "Document").contains("{{policy.name} {{0} {Document Release}}}"));
        assertEquals("Title|Originator", c.evalSpecialQuery("getTypeAttributes", "Document"));
        assertEquals("{{type} {Document} {{derivative} {{0} {Technical Document}}}} {{type} {Requirement} {{derivative} {{0} {Software Requirement}}}}",
                c.evalSpecialQuery("getListType", "Document,Requirement"));
        assertTrue(c.evalSpecialQuery("getListRelation", "Vaulted Objects").contains("{{derivative} {{0} {Vaulted Documents Rev2}}}"));
        String itf = c.evalSpecialQuery("getListInterface", "Derived Requirement");
        assertTrue(itf.contains("{Traced Item}") && !itf.contains("Classified"), itf);
        assertTrue(c.evalSpecialQuery("getOwnerAttributes", "type", "Document").contains("{{attribute.owner} {{0} {Document}}}"));
        assertTrue(c.evalSpecialQuery("computeRelToType", "Vaulted Documents Rev2").contains("{{totype} {{0} {Document}}}"));
        String type = c.evalSpecialQuery("getTypeInfo", "Root Analysis Type", "type");
        assertTrue(type.contains("{{1} {Analysis Kind}}") && type.contains("{{0} {Static,Dynamic}}") && type.contains("{Root Analysis Types}"), type);
        String rel = c.evalSpecialQuery("getTypeInfo", "Derived Requirement", "relationship");
        assertTrue(rel.contains("{{attribute.name} {{0} {Link Status}}}") && !rel.contains("torel"), rel);
        // values spliced into the command text are checked
        assertThrows(EnoviaException.class, () -> c.evalSpecialQuery("getListType", "Document','x"));
        assertThrows(EnoviaException.class, () -> c.evalSpecialQuery("getOwnerAttributes", "type $2", "Document"));
    }

    @Test
    void crossServiceLinks() throws Exception {
        EnoviaSmmClient c = MqlEndpointsTest.client();
        hoststub.Kernel.get().runScript("add bus 'Workspace Vault' 'Special Folder' A;", WebApp.USER);
        String ids = c.evalMatrixQuery("print bus $1 $2 $3 select $4 $5 dump $6", "Workspace Vault", "Special Folder", "A", "id", "physicalid", "|");
        String id = ids.split("\\|")[0];
        String linkId = c.evalSpecialQuery("addCrossServiceLink", "Special Link", id, "urn:special:1", "svc", "app data");
        String byOwner = c.evalSpecialQuery("getCrossServiceLinks", ids.split("\\|")[1]);
        assertTrue(byOwner.contains("{{id} {{0} {" + linkId + "}}}") && byOwner.contains("{{appdata} {{0} {app data}}}"), byOwner);
        String byUri = c.evalSpecialQuery("getCrossServiceLinksByi3dxUri", "urn:special:1");
        assertTrue(byUri.contains("{{owner.name} {{0} {Special Folder}}}"), byUri);
        assertEquals("", c.evalSpecialQuery("getCrossServiceLinksByi3dxUri", "urn:special:2"));
    }

    @Test
    void unknownNameIs400() throws Exception {
        WebApp.Answer a = MqlEndpointsTest.post("/special", MqlEndpointsTest.apiKey(), MqlEndpointsTest.command("getNothing"));
        assertEquals(400, a.status);
        assertTrue(a.body.contains("Unknown special query: getNothing"), a.body);
    }
}
