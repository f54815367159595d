package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;


import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.EvalVPLM;

import hoststub.Kernel;
import hoststub.Mql;
import matrix.db.Context;

/**
 * VPLM commands (004_i3dx, found through ServiceLoader) posted to /smm/accessor/vplm.
 */
class VplmTest {

    private static String cookie;

    /** Posts a command in a signed-in session; single quotes stand for double quotes. */
    static synchronized WebApp.Answer post(String json) throws Exception {
        if (cookie == null) cookie = WebApp.signIn();
        return WebApp.call("POST", "/smm/accessor/vplm", json.replace('\'', '"').getBytes(StandardCharsets.UTF_8),
                "Cookie", cookie, "Content-Type", "application/json");
    }

    /** Posts a command that succeeds; answers the JSON text of the answer (a JSON string), without white space. */
    static String ok(String json, String... expected) throws Exception {
        WebApp.Answer a = post(json);
        assertEquals(200, a.status, a.body);
        String body = a.body.replace("\\n", "").replace("\\\"", "\"").replaceAll("\\s", "");
        for (String e : expected) assertTrue(body.contains(e.replace('\'', '"')), a.body);
        return body;
    }

    static void refused(String json, String message) throws Exception {
        WebApp.Answer a = post(json);
        assertEquals(400, a.status, a.body);
        assertTrue(a.body.contains(message), a.body);
    }

    static String link(String cmd, String source, String target) {
        return "{'command':'" + cmd + "','source':['" + source.replace(",", "','") + "'],'target':['" + target.replace(",", "','") + "']}";
    }

    static String underChange(String cmd, String source, String target) {
        return link(cmd, source, target).replace("','source'", "','changeId':'CH-" + source.hashCode() + "','source'");
    }

    /**
     * A source reference S with instance si, a target T (A) with instance ti1 and its new version T (B) with
     * ti2, both instances of the same child.
     */
    static final class Structure {
        final String s, t1, t2, si, ti1, ti2;

        Structure(String p) throws Exception {
            Kernel k = Kernel.get();
            String r = "RFLVPMLogicalReference", add = "add connection $1 from $2 $3 $4 to $5 $6 $7";
            for (String n : new String[] {"-S", "-SC", "-T", "-TC"}) Mql.run("creator", "add bus $1 $2 $3", r, p + n, "A");
            Mql.run("creator", "add bus $1 $2 $3", r, p + "-T", "B");
            Mql.run("creator", add, "RFLVPMLogicalInstance", r, p + "-S", "A", r, p + "-SC", "A");
            Mql.run("creator", add, "RFLVPMLogicalInstance", r, p + "-T", "A", r, p + "-TC", "A");
            Mql.run("creator", add, "RFLVPMLogicalInstance", r, p + "-T", "B", r, p + "-TC", "A");
            s = k.find("RFLVPMLogicalReference", p + "-S", "A").physicalId;
            t1 = k.find("RFLVPMLogicalReference", p + "-T", "A").physicalId;
            t2 = k.find("RFLVPMLogicalReference", p + "-T", "B").physicalId;
            si = k.relsOf(k.bus(s), true).get(0).physicalId;
            ti1 = k.relsOf(k.bus(t1), true).get(0).physicalId;
            ti2 = k.relsOf(k.bus(t2), true).get(0).physicalId;
        }
    }

    @Test
    void features() throws Exception {
        ok("{'command':'features'}", "'implementLinkAuthoring':'1'", "'deriveLinkAuthoringJPO':'1'", "'modelVersionFilter':'1'",
                "'rerouteImplementLinks':'1'", "'implementLinkUnderChange':'1'");
    }

    @Test
    void implementLinksCreatedAndDeleted() throws Exception {
        Structure x = new Structure("vplm-il");
        refused(link("createImplementLink", x.si, x.ti1), "Scope link is missing");
        ok(link("createImplementLink", x.s, x.t1), "'status':'0'");
        ok(underChange("createImplementLinkUnderChange", x.si, x.ti1), "'status':'0'");
        ok(underChange("deleteImplementLinkUnderChange", x.si, x.ti1), "'status':'0'");
        refused(link("deleteImplementLink", x.si, x.ti1), "Link not found");
        ok(link("createImplementLink", x.si, x.ti1), "'status':'0'");
        ok(link("deleteImplementLink", x.si, x.ti1), "'status':'0'");
        ok(link("deleteImplementLink", x.s, x.t1), "'status':'0'");
        refused(link("deleteImplementLink", x.s, x.t1), "Link not found");
    }

    @Test
    void implementLinkRules() throws Exception {
        Structure x = new Structure("vplm-rule");
        refused(link("createImplementLink", x.s, x.ti1), "Cannot create Occ-Ref or Ref-Occ implement link");
        refused(link("createImplementLink", x.s + "," + x.t1, x.t2), "Cannot create Occ-Ref or Ref-Occ implement link");
        ok(link("createImplementLink", x.s, x.t1), "'status':'0'");
        // ti1 does not continue si, so the source path is broken
        refused(link("createImplementLink", x.si + "," + x.ti1, x.ti1), "Invalid occurrence path");
        refused(link("createImplementLink", x.si, "unknown"), "unknown");
        // the failed command aborts its transaction on the context it ran on
        Context ctx = new Context("");
        ctx.setUser(WebApp.USER);
        ctx.setPassword(WebApp.PASSWORD);
        ctx.connect();
        assertThrows(EnoviaException.class, () -> EvalVPLM.evalCommand(ctx, link("createImplementLink", x.si, "unknown").replace('\'', '"')));
        assertFalse(ctx.isTransactionActive());
    }

    @Test
    void deriveLinksCreatedAndDeleted() throws Exception {
        Kernel k = Kernel.get();
        k.runScript("add bus Requirement vplm-R1 A;\nadd bus Requirement vplm-R2 A;", "creator");
        String r1 = k.find("Requirement", "vplm-R1", "A").physicalId;
        String r2 = k.find("Requirement", "vplm-R2", "A").physicalId;
        String created = ok("{'command':'createDeriveLink','source':'" + r1 + "','target':'" + r2 + "'}");
        Kernel.Rel rel = k.relsOf(k.bus(r1), true).get(0);
        assertEquals("Derived Requirement", rel.type);
        assertTrue(created.contains("\"connectionId\":\"" + rel.id + "\""), created);
        ok("{'command':'deleteDeriveLink','source':'" + r1 + "','target':'" + r2 + "'}", "'status':'0'");
        assertNull(k.item(rel.id));
        // no derived requirement left: the empty expand output is no tcl array
        refused("{'command':'deleteDeriveLink','source':'" + r1 + "','target':'" + r2 + "'}", "array expected");
        refused("{'command':'deleteDeriveLink','source':'" + r1 + "','target':'x\\\\y'}", "malformed command");
    }

    @Test
    void modelVersionFilterBinaries() throws Exception {
        Kernel k = Kernel.get();
        k.runScript("add bus Model vplm-M A;\nadd bus 'Model Version' vplm-MV A 'Filter Expression' 'Color==Red';\n"
                + "connect bus Model vplm-M A relationship 'Model Versions' to 'Model Version' vplm-MV A;", "creator");
        String m = k.find("Model", "vplm-M", "A").physicalId;
        String query = "{'command':'getModelVersionFilterBinaries','modelName':'vplm-M','modelId':'" + m + "','modelVersionId':'";
        ok(query + k.find("Model Version", "vplm-MV", "A").physicalId + "'}",
                "'result':'" + Base64.getEncoder().encodeToString("Color==Red".getBytes(StandardCharsets.UTF_8)) + "'");
    }

    @Test
    void implementedReferenceDescendantVersions() throws Exception {
        Structure x = new Structure("vplm-dv");
        ok(link("createImplementLink", x.s, x.t1), "'status':'0'");
        ok("{'command':'getImplementedRefDescendantVersions','sourceRef':'" + x.s + "'}", "'result':{'" + x.t1 + "':['" + x.t2 + "']}");
    }

    @Test
    void implementLinksReroutedToTheNewVersion() throws Exception {
        Structure x = new Structure("vplm-rr");
        ok(link("createImplementLink", x.s, x.t1), "'status':'0'");
        ok(link("createImplementLink", x.si, x.ti1), "'status':'0'");
        ok("{'command':'rerouteImplementLinks','sourceRef':'" + x.s + "','oldTargetRef':'" + x.t1 + "','currentTargetRef':'" + x.t2 + "'}",
                "'status':'0','result':{'scopeLinkRemoved':true,'reroutedLinks':[{'linkType':'RFLPLMImplementConnection','sourcePath':['"
                        + x.si + "'],'oldTargetPath':['" + x.ti1 + "'],'newTargetPath':['" + x.ti2 + "']}]}");
        refused(link("deleteImplementLink", x.si, x.ti1), "Link not found");
        refused(link("deleteImplementLink", x.s, x.t1), "Link not found");
        ok(link("deleteImplementLink", x.si, x.ti2), "'status':'0'");
        ok(link("deleteImplementLink", x.s, x.t2), "'status':'0'");
    }

    @Test
    void malformedAndUnknownCommands() throws Exception {
        refused("{'command':'createImplementLink','target':[],'source':[]}", "malformed command");
        refused("{'command':'features','extra':'1'}", "malformed command");
        refused("{'command':'frobnicate'}", "unsupported command");
    }
}
