package hoststub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.accessor.enovia.util.json.JsonObjectSerializer;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CompositeCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandFilteredCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandLightCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetExtensionAttributesCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetFacetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetImplementCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetPropertyCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.SearchCmd;
import com.lanvebex.system_cockpit.enovia.server.LocalCommandHandler;

import hoststub.Kernel;
import hoststub.Mql;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The read commands of the JSON command service /irpc/json, on the data of irpc/seed.mql.
 * The licence stand-in refuses product CSV, so every answer carries status 2 and the licence message;
 * the command is evaluated all the same.
 */
class IrpcReadTest {

    static final String LOG = "RFLVPMLogicalReference";
    static final String FUN = "RFLPLMFunctionalReference";
    private static boolean seeded;

    @BeforeAll
    static synchronized void seed() throws Exception {
        if (!seeded) Kernel.get().runScript(Files.readString(Path.of("src/test/resources/irpc/seed.mql")), "creator");
        seeded = true;
    }

    /** The physical id of a seeded object (revision A, A.1 for the requirement). */
    static String pid(String type, String name) throws Exception {
        return Mql.run("creator", "print bus $1 $2 $3 select $4 dump", type, name, type.equals("Requirement") ? "A.1" : "A", "physicalid");
    }

    /** Posts the command and reads the answer, which carries the licence refusal. */
    static <T extends AbstractCmd> T post(T cmd) throws Exception {
        T res = post(cmd, "Authorization", WebApp.basic(WebApp.USER, WebApp.PASSWORD));
        assertEquals(2, res.statusMessage);
        assertEquals("You can not reserve the license for this product CSV\nPlease contact your administrator.", res.errorMessage);
        return res;
    }

    @SuppressWarnings("unchecked")
    static <T extends AbstractCmd> T post(T cmd, String... headers) throws Exception {
        WebApp.Answer a = WebApp.call("POST", "/irpc/json", JsonObjectSerializer.toJsonString(cmd, AbstractCmd.class).getBytes(StandardCharsets.UTF_8), headers);
        assertEquals(200, a.status, a.body);
        return (T) JsonObjectSerializer.fromJsonString(AbstractCmd.class, a.body);
    }

    static List<String> titles(List<? extends EnoviaObject> objects) {
        List<String> res = new ArrayList<>();
        if (objects != null) for (EnoviaObject o : objects) res.add(o.getTitle());
        return res;
    }

    static List<String> ids(List<? extends EnoviaObject> objects) {
        List<String> res = new ArrayList<>();
        for (EnoviaObject o : objects) res.add(o.id);
        return res;
    }

    @Test
    void getAnswers200() throws Exception {
        assertEquals(200, WebApp.call("GET", "/irpc/json", null).status);
    }

    @Test
    void signInByBasicHeaderOrSession() throws Exception {
        String root = pid(LOG, "IRPC LogRoot");
        WebApp.Answer none = WebApp.call("POST", "/irpc/json", JsonObjectSerializer.toJsonString(new ExpandCmd(root, LOG), AbstractCmd.class).getBytes(StandardCharsets.UTF_8));
        assertEquals(401, none.status);
        assertEquals("Unable to get Enovia context", none.body);
        ExpandCmd wrong = post(new ExpandCmd(root, LOG), "Authorization", WebApp.basic(WebApp.USER, "wrong"));
        assertEquals(2, wrong.statusMessage);
        assertEquals("Authentication failed: invalid user name or password", wrong.errorMessage);
        assertNull(wrong.model);
        ExpandCmd bySession = post(new ExpandCmd(root, LOG), "Cookie", WebApp.signIn());
        assertEquals("Log Root", bySession.model.getTitle());
        // A password may hold a colon.
        Kernel.Person colon = new Kernel.Person();
        colon.name = "colon";
        colon.password = "Co:lon1";
        Kernel.get().persons.putIfAbsent(colon.name, colon);
        assertEquals("Log Root", post(new ExpandCmd(root, LOG), "Authorization", WebApp.basic("colon", "Co:lon1")).model.getTitle());
    }

    @Test
    void expandLogicalReference() throws Exception {
        EnoviaReference root = (EnoviaReference) post(new ExpandCmd(pid(LOG, "IRPC LogRoot"), LOG)).model;
        assertEquals("Log Root", root.getTitle());
        assertEquals(List.of("Child.1", "Leaf.1"), titles(root.instances));
        EnoviaReference child = root.instances.get(0).ref;
        assertEquals(List.of("Log Child", "Log Leaf"), List.of(child.getTitle(), root.instances.get(1).ref.getTitle()));
        assertEquals(List.of("Leaf.2"), titles(child.instances));
        assertSame(root.instances.get(1).ref, child.instances.get(0).ref);
        EnoviaConnection cnx = root.connections.get(0);
        assertEquals(List.of("Log Cnx", LOG.replace("Reference", "Connection")), List.of(cnx.getTitle(), cnx.type));
        assertEquals(ids(root.instances), ids(cnx.getConnectionObjects()));
        assertEquals(1, cnx.getNbObjectForFirstPath());
    }

    @Test
    void expandFunctionalReference() throws Exception {
        EnoviaReference root = (EnoviaReference) post(new ExpandCmd(pid(FUN, "IRPC FunRoot"), FUN)).model;
        assertEquals(List.of("F.1", "F.2", "Port.1"), titles(root.instances));
        EnoviaReference sub = root.instances.get(0).ref;
        assertEquals(List.of("FFunction", "Fun Sub"), List.of(sub.type, sub.getTitle()));
        assertEquals(List.of("F.3"), titles(sub.instances));
        assertEquals(pid(FUN, "IRPC FunDeep"), sub.instances.get(0).ref.id);
        assertEquals(List.of("F.4"), titles(root.instances.get(1).ref.instances));
        EnoviaConnection cnx = root.connections.get(0);
        assertEquals("Fun Cnx", cnx.getTitle());
        assertEquals(List.of(root.instances.get(0).id, root.instances.get(2).id), ids(cnx.getConnectionObjects()));
    }

    @Test
    void expandLightTakesTheMqlPath() throws Exception {
        EnoviaReference root = (EnoviaReference) post(new ExpandLightCmd(pid(FUN, "IRPC FunRoot"), FUN)).model;
        assertEquals(List.of("F.1", "F.2", "Port.1"), titles(root.instances));
        assertEquals(List.of("F.3"), titles(root.instances.get(0).ref.instances));
        assertEquals(List.of("Fun Deep"), titles(List.of(root.instances.get(1).ref.instances.get(0).ref)));
        assertNull(root.connections);
    }

    @Test
    void expandFilteredKeepsTheInstancesOfTheSelectedOptions() throws Exception {
        List<EnoviaReference> res = post(new ExpandFilteredCmd(List.of(pid(LOG, "IRPC LogRoot")), pid("Product Configuration", "IRPC Config"))).getResult();
        EnoviaReference root = res.get(0);
        assertEquals(pid(LOG, "IRPC LogRoot"), root.id);
        assertEquals(1, root.instances.size());
        EnoviaReference child = root.instances.get(0).ref;
        assertEquals(pid(LOG, "IRPC LogChild"), child.id);
        assertEquals(List.of(pid(LOG, "IRPC LogLeaf")), ids(List.of(child.instances.get(0).ref)));
    }

    /** A business object is expanded along the relationships its type, or its parent type, follows. */
    @Test
    void expandFilteredBusinessObjectFollowsItsParentTypesRelationships() throws Exception {
        String[] names = {"IRPC SwReq", "IRPC SwReq Derived", "IRPC SwReq Doc"};
        Mql.run("creator", "add bus $1 $2 $3", "Software Requirement", names[0], "A");
        Mql.run("creator", "add bus $1 $2 $3", "Requirement", names[1], "A");
        Mql.run("creator", "add bus $1 $2 $3", "Document", names[2], "A");
        Mql.run("creator", "connect bus $1 $2 $3 relationship $4 to $5 $6 $7", "Software Requirement", names[0], "A", "Derived Requirement", "Requirement", names[1], "A");
        Mql.run("creator", "connect bus $1 $2 $3 relationship $4 to $5 $6 $7", "Software Requirement", names[0], "A", "Reference Document", "Document", names[2], "A");
        String swReq = Mql.run("creator", "print bus $1 $2 $3 select $4 dump", "Software Requirement", names[0], "A", "physicalid");
        EnoviaReference root = post(new ExpandFilteredCmd(List.of(swReq), pid("Product Configuration", "IRPC Config"))).getResult().get(0);
        assertEquals(List.of(Mql.run("creator", "print bus $1 $2 $3 select $4 dump", "Requirement", names[1], "A", "physicalid")),
                ids(root.instances.stream().map(i -> i.ref).collect(java.util.stream.Collectors.toList())));
    }

    @Test
    void searchByNameAndAttributeThenLastVersions() throws Exception {
        EnoviaObject criteria = new EnoviaObject();
        criteria.type = LOG;
        criteria.name = "IRPC Log*";
        criteria.setAttribute("V_description", "logical child");
        List<EnoviaObject> found = post(new SearchCmd(criteria)).searchResults;
        assertEquals(List.of("Log Child"), titles(found));
        assertEquals(List.of(LOG, "logical child"), List.of(found.get(0).type, found.get(0).description));
        criteria.attributes.clear();
        criteria.setAttribute("PLMEntity.V_user", "reader");
        assertEquals(List.of(), titles(post(new SearchCmd(criteria)).searchResults));
        criteria.attributes.clear();
        criteria.setAttribute("GetLastVersion", "");
        assertEquals(List.of("Log Root", "Log Child"), titles(post(new SearchCmd(criteria)).searchResults));
        EnoviaObject req = new EnoviaObject();
        req.type = "Requirement";
        req.name = "IRPC requirement";
        req.setAttribute("V_version", "B");
        List<EnoviaObject> majorB = post(new SearchCmd(req)).searchResults;
        assertEquals(List.of("B.1"), majorB.stream().map(o -> o.findAttribute("V_version")).collect(java.util.stream.Collectors.toList()));
    }

    /** The search output of a type with subtypes is split at the type names, so a title may span lines. */
    @Test
    void searchRequirementSpecificationWithATwoLineTitle() throws Exception {
        Mql.run("creator", "add bus $1 $2 $3 Title $4", "Requirement Specification", "IRPC Spec", "A", "IRPC spec\nrevised draft");
        EnoviaObject criteria = new EnoviaObject();
        criteria.type = "Requirement Specification";
        criteria.name = "*";
        List<EnoviaObject> found = post(new SearchCmd(criteria)).searchResults;
        assertEquals(List.of(pid("Requirement Specification", "IRPC Spec")), ids(found));
    }

    @Test
    void propertiesOfAReferenceAndOfAPlainObject() throws Exception {
        EnoviaObject ref = post(new GetPropertyCmd(pid(LOG, "IRPC LogRoot"), LOG)).obj;
        assertEquals(List.of(LOG, "IRPC LogRoot", "Log Root", "logical root", "TRUE"),
                List.of(ref.type, ref.name, ref.getTitle(), ref.description, ref.findAttribute("V_isLastVersion")));
        EnoviaObject req = post(new GetPropertyCmd(pid("Requirement", "IRPC Req"), "Requirement")).obj;
        assertEquals(List.of("Requirement", "IRPC Req", "IRPC requirement", "creator", "IN_WORK", "A.1", "FALSE", "Requirement"),
                List.of(req.type, req.name, req.findAttribute("Title"), req.findAttribute("owner"), req.findAttribute("current"),
                        req.findAttribute("V_version"), req.findAttribute("LOCKSTATUS"), req.findAttribute("requirementType")));
        assertTrue(req.findAttribute("PLMID").startsWith("Class/Requirement#"), req.findAttribute("PLMID"));
    }

    @Test
    void facetIsTheStreamOfTheRepresentationOfTheDiscipline() throws Exception {
        List<EnoviaObject> facets = post(new GetFacetCmd(pid(FUN, "IRPC FunRoot"), "Behavior", "xmi")).objects;
        assertEquals(1, facets.size());
        EnoviaObject rep = facets.get(0);
        assertEquals(List.of(pid("RFLPLMFunctionalRepReference", "IRPC FunRep"), "Fun Rep", "behavior model", "xmi", "<xmi:XMI behavior=\"IRPC\"/>"),
                List.of(rep.id, rep.name, rep.description, rep.type, rep.stream));
        assertEquals(0, post(new GetFacetCmd(pid(FUN, "IRPC FunRoot"), "Other", "xmi")).objects.size());
    }

    @Test
    void extensionAttributesOfAType() throws Exception {
        assertEquals(List.of("V_CustoNote;RFLPLMFunctionalCustoExt.V_CustoNote;" + FUN), post(new GetExtensionAttributesCmd(List.of(FUN))).getResults());
    }

    @Test
    void implementLinksLeavingAReference() throws Exception {
        List<EnoviaObject> links = post(new GetImplementCmd(pid(LOG, "IRPC LogRoot"), true)).result;
        assertEquals(1, links.size());
        EnoviaConnection link = (EnoviaConnection) links.get(0);
        assertEquals(List.of("RFLPLMImplementConnection", "Implements"), List.of(link.type, link.getTitle()));
        assertEquals(List.of("Fun Root"), titles(link.getConnectionObjects()));
    }

    /** The in-process form of /irpc/json: a servlet of the web application hands the handler its request and a command. */
    @Test
    void localHandlerRunsACommandForAServletOfTheWebApp() throws Exception {
        WebApp.url();
        Context ctx = (Context) WebApp.tomcat.getHost().findChild(WebApp.CONTEXT_PATH);
        Tomcat.addServlet(ctx, "localCommand", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                GetPropertyCmd cmd = new GetPropertyCmd(request.getParameter("id"), LOG);
                new LocalCommandHandler(request).execCommand(cmd);
                response.getWriter().write((cmd.obj == null ? "" : cmd.obj.getTitle()) + "|" + cmd.errorMessage);
            }
        });
        ctx.addServletMappingDecoded("/test/localcommand", "localCommand");
        String path = "/test/localcommand?id=" + pid(LOG, "IRPC LogLeaf");
        assertEquals("Log Leaf|You can not reserve the license for this product CSV\nPlease contact your administrator.",
                WebApp.call("GET", path, null, "Authorization", WebApp.basic(WebApp.USER, WebApp.PASSWORD)).body);
        assertEquals("|Unable to get Enovia context", WebApp.call("GET", path, null).body);
    }

    @Test
    void compositeOfReads() throws Exception {
        CompositeCmd cmd = new CompositeCmd();
        cmd.cmds.add(new GetPropertyCmd(pid(LOG, "IRPC LogLeaf"), LOG));
        cmd.cmds.add(new GetCmd(pid(LOG, "IRPC LogLeaf"), "Users"));
        cmd.cmds.add(new ExpandCmd(pid(LOG, "IRPC LogChild"), LOG));
        List<AbstractCmd> res = post(cmd).cmds;
        assertEquals("Log Leaf", ((GetPropertyCmd) res.get(0)).obj.getTitle());
        assertEquals(List.of("Log Root", "Log Child"), titles(((GetCmd) res.get(1)).objects));
        assertEquals(List.of("Leaf.2"), titles(((EnoviaReference) ((ExpandCmd) res.get(2)).model).instances));
    }

    @Test
    void getEachProperty() throws Exception {
        String[][] gets = {
            {"AllProducts", LOG, "IRPC LogRoot", "IRPC Model"},
            {"AllVersions", "Requirement", "IRPC Req", "IRPC Req A.1|IRPC Req B.1"},
            {"AttachDocuments", LOG, "IRPC LogChild", "DocumentInstance Document"},
            {"ConfigurationFeature", "Model", "IRPC Model", "IRPC Color"},
            {"FFunction_Connections", FUN, "IRPC FunRoot", "Fun Cnx"},
            {"FileContent", "Document", "IRPC Doc", "IRPC Doc doc.txt IRPC document text"},
            {"Image", LOG, "IRPC LogRoot", "IRPC-PNG"},
            {"NextVersion", "Requirement", "IRPC Req", "IRPC Req B.1"},
            {"Option", "Configuration Feature", "IRPC Color", "IRPC Red|IRPC Blue"},
            {"ProductConfiguration", "Model", "IRPC Model", "IRPC Config"},
            {"SelectedOption", "Product Configuration", "IRPC Config", "IRPC Red"},
            {"SimpleSROn", "EESystemMapping", "IRPC Mapping", "Log Child"},
            {"SimpleSROn", LOG, "IRPC LogRoot", ""},
            {"UserAccessRights", LOG, "IRPC LogRoot", "true"},
            {"Users", LOG, "IRPC LogLeaf", "Log Root|Log Child"},
        };
        for (String[] g : gets) {
            List<EnoviaObject> objects = post(new GetCmd(pid(g[1], g[2]), g[0])).objects;
            List<String> found = new ArrayList<>();
            for (EnoviaObject o : objects) found.add(show(g[0], o));
            assertEquals(g[3], String.join("|", found), g[0]);
        }
        assertNull(post(new GetCmd(pid(LOG, "IRPC LogRoot"), "Unknown")).objects);
    }

    /** A document vaulted in a folder comes with its own file. */
    @Test
    void attachedDocumentOfAFolderCarriesTheDocumentsFile() throws Exception {
        EnoviaReference folder = (EnoviaReference) post(new GetCmd(pid("Workspace Vault", "IRPC Folder"), "AttachDocuments")).objects.get(0);
        EnoviaReference doc = folder.instances.get(0).ref;
        assertEquals(List.of(pid("Document", "IRPC FolderDoc"), "doc.txt", "IRPC document text"),
                List.of(doc.id, doc.findAttribute("fileName"), decode(doc.stream)));
    }

    private static String show(String property, EnoviaObject o) {
        switch (property) {
            case "AllVersions": case "NextVersion": return o.name + " " + o.findAttribute("V_version");
            case "AttachDocuments": {
                EnoviaReference r = (EnoviaReference) o;
                return r.instances.get(0).type + " " + r.instances.get(0).ref.type;
            }
            case "FileContent": return o.name + " " + o.findAttribute("fileName") + " " + decode(o.stream);
            case "Image": return decode(o.stream);
            case "UserAccessRights": return String.valueOf(o.canBeModified);
            default: return o.getTitle();
        }
    }

    static String decode(String base64) {
        return new String(java.util.Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
