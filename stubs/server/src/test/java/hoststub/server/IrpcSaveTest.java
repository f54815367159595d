package hoststub.server;

import static hoststub.server.IrpcReadTest.ids;
import static hoststub.server.IrpcReadTest.pid;
import static hoststub.server.IrpcReadTest.post;
import static hoststub.server.IrpcReadTest.titles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaRepReference;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.AbstractCreateCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CompositeCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateConnectionCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateInstanceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.CreateReferenceCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.DeleteCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.DuplicateCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ExpandCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetFacetCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.GetPropertyCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.ModifyCmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.Save2Cmd;
import com.lanvebex.system_cockpit.enovia.irpc.jsonCmd.SaveCmd;

import hoststub.Kernel;
import hoststub.Mql;

/**
 * The save commands of /irpc/json (SaveCmd, Save2Cmd, DuplicateCmd), on the data of irpc/save.mql;
 * ExpandCmd or MQL then shows what the save made. Every answer carries the licence refusal (status 2);
 * the commands inside it carry their own status.
 */
class IrpcSaveTest {

    static final String FUN = "RFLPLMFunctionalReference";
    static final String LOG = "RFLVPMLogicalReference";
    static final String FINST = "RFLPLMFunctionalInstance";
    private static boolean seeded;

    @BeforeAll
    static synchronized void seed() throws Exception {
        if (!seeded) Kernel.get().runScript(Files.readString(Path.of("src/test/resources/irpc/save.mql")), "creator");
        seeded = true;
    }

    static String mql(String cmd, String... args) throws Exception {
        return Mql.run("creator", cmd, args);
    }

    /** The object with type, id (a TEMP id when null) and name. */
    static <T extends EnoviaObject> T obj(T o, String type, String id, String name) {
        o.type = type;
        o.name = name;
        if (id == null) o.newTempEnoviaPLMId();
        else o.id = id;
        return o;
    }

    /** How a command points to an object: its type and id only. */
    static EnoviaReference at(EnoviaObject o) {
        return obj(new EnoviaReference(), o.type, o.id, "");
    }

    static EnoviaInstance inst(String type, String name, EnoviaReference parent, EnoviaReference ref) {
        EnoviaInstance i = obj(new EnoviaInstance(), type, null, name);
        i.parentReference = at(parent);
        i.ref = at(ref);
        return i;
    }

    /** A connection owned by the parent between the first object and the others. */
    static EnoviaConnection cnx(String type, String name, EnoviaReference parent, EnoviaObject... ends) {
        EnoviaConnection c = obj(new EnoviaConnection(), type, null, name);
        c.parentRef = at(parent);
        for (EnoviaObject e : ends) c.getConnectionObjects().add(obj(new EnoviaObject(), e.type, e.id, ""));
        c.setNbObjectForFirstPath(1);
        return c;
    }

    /** Posts a save and checks that each of its commands went through. */
    static SaveCmd save(List<AbstractCreateCmd> creates, List<ModifyCmd> modifies, List<DeleteCmd> deletes) throws Exception {
        SaveCmd res = post(new SaveCmd(creates, deletes, modifies));
        List<AbstractCmd> all = new ArrayList<>();
        for (List<? extends AbstractCmd> l : Arrays.asList(res.createCmds, res.modifyCmds, res.deleteCmds)) if (l != null) all.addAll(l);
        for (AbstractCmd c : all) assertEquals(0, c.statusMessage, c.errorMessage);
        return res;
    }

    static EnoviaReference expand(String id, String type) throws Exception {
        return (EnoviaReference) post(new ExpandCmd(id, type)).model;
    }

    static List<String> refTitles(EnoviaReference r) {
        List<EnoviaObject> refs = new ArrayList<>();
        for (EnoviaInstance i : r.instances) refs.add(i.ref);
        return titles(refs);
    }

    @Test
    void saveCreatesAFunctionalStructureWithTempIds() throws Exception {
        EnoviaReference root = obj(new EnoviaReference(), FUN, null, "Save New Root");
        EnoviaReference child = obj(new EnoviaReference(), FUN, null, "Save New Child");
        EnoviaReference flow = obj(new EnoviaReference(), "RFLPLMFlowReference", null, "Save New Flow");
        EnoviaInstance i1 = inst(FINST, "N.1", root, child);
        EnoviaInstance port = inst("RFLPLMFlowExpositionInstance", "N.Port", root, flow);
        port.direction = 1;
        EnoviaConnection c = cnx("RFLPLMFunctionalConnection", "N.Cnx", root, i1, port);
        SaveCmd res = save(List.of(new CreateReferenceCmd(root), new CreateReferenceCmd(child), new CreateReferenceCmd(flow),
                new CreateInstanceCmd(i1), new CreateInstanceCmd(port), new CreateConnectionCmd(c)), null, null);
        List<String> created = new ArrayList<>();
        for (AbstractCreateCmd cmd : res.createCmds) created.add(cmd.getEnoviaObject().id);
        for (String id : created) assertFalse(id.startsWith("TEMP"), id);
        EnoviaReference r = expand(created.get(0), FUN);
        assertEquals(List.of("N.1", "N.Port"), titles(r.instances));
        assertEquals(List.of("Save New Child", "Save New Flow"), refTitles(r));
        assertEquals("N.Cnx", r.connections.get(0).getTitle());
        assertEquals(List.of(created.get(3), created.get(4)), ids(r.connections.get(0).getConnectionObjects()));
        assertEquals(created.get(5), r.connections.get(0).id);
    }

    @Test
    void saveCreatesALogicalStructureWithARepresentation() throws Exception {
        EnoviaReference root = obj(new EnoviaReference(), LOG, null, "Save Log Root");
        EnoviaReference child = obj(new EnoviaReference(), LOG, null, "Save Log Child");
        EnoviaReference type = obj(new EnoviaReference(), "RFLVPMSystemTypeReference", null, "Save Log Type");
        EnoviaInstance i1 = inst("RFLVPMLogicalInstance", "L.1", root, child);
        EnoviaInstance port = inst("RFLVPMSystemTypeExpositionInstance", "L.Port", root, type);
        port.direction = 2;
        EnoviaConnection c = cnx("RFLVPMLogicalConnection", "L.Cnx", root, i1, port);
        EnoviaRepReference rep = obj(new EnoviaRepReference(), "RFLVPMLogicalRepReference", null, "Save Log Rep");
        rep.ref = at(root);
        rep.format = "xmi";
        rep.discipline = "Behavior";
        rep.stream = "<xmi:XMI logical=\"Save\"/>";
        SaveCmd res = save(List.of(new CreateReferenceCmd(root), new CreateReferenceCmd(child), new CreateReferenceCmd(type),
                new CreateInstanceCmd(i1), new CreateInstanceCmd(port), new CreateConnectionCmd(c), new CreateReferenceCmd(rep)), null, null);
        String rootId = res.createCmds.get(0).getEnoviaObject().id;
        EnoviaReference r = expand(rootId, LOG);
        assertEquals(List.of("L.1", "L.Port"), titles(r.instances));
        assertEquals(List.of("Save Log Child", "Save Log Type"), refTitles(r));
        assertEquals(List.of("L.Cnx", "RFLVPMLogicalConnection"), List.of(r.connections.get(0).getTitle(), r.connections.get(0).type));
        assertEquals(ids(r.instances), ids(r.connections.get(0).getConnectionObjects()));
        List<EnoviaObject> facets = post(new GetFacetCmd(rootId, "Behavior", "xmi")).objects;
        assertEquals(List.of(res.createCmds.get(6).getEnoviaObject().id, rep.stream), List.of(facets.get(0).id, facets.get(0).stream));
    }

    @Test
    void saveModifiesAttributesReferenceProductsAndEffectivity() throws Exception {
        String rootId = pid(FUN, "Save ModRoot");
        EnoviaReference root = obj(new EnoviaReference(), FUN, rootId, "Save ModRoot");
        root.setAttribute("V_description", "modified");
        root.setAttribute("V_CustoNote", "noted");
        root.products = new ArrayList<>(List.of(obj(new EnoviaObject(), "Model", pid("Model", "Save ModelA"), "Save ModelA")));
        List<EnoviaInstance> insts = expand(rootId, FUN).instances;
        EnoviaInstance m1 = obj(new EnoviaInstance(), FINST, insts.get(0).id, "M.1");
        m1.ref = at(obj(new EnoviaReference(), FUN, pid(FUN, "Save ModNew"), ""));
        m1.xmlEffectivity = "<Expression><Option Name=\"" + pid("Configuration Option", "Save Red") + "\"/></Expression>";
        EnoviaInstance m2 = obj(new EnoviaInstance(), FINST, insts.get(1).id, "M.2");
        m2.xmlEffectivity = "";
        save(null, List.of(new ModifyCmd(root), new ModifyCmd(m1), new ModifyCmd(m2)), null);
        assertEquals("modified|noted|Save ModelA", mql("print bus $1 select $2 $3 $4 dump $5", rootId, "attribute[V_description]",
                "attribute[RFLPLMFunctionalCustoExt.V_CustoNote]", "from[Configuration Context].to.name", "|"));
        assertEquals(List.of("Mod New", "Mod Old"), refTitles(expand(rootId, FUN)));
        String effectivity = "print connection $1 select $2 dump";
        assertEquals("<Expression><Option Name=\"Save Red\"/></Expression>", mql(effectivity, m1.id, "attribute[V_EffectivityExpression]"));
        assertEquals("", mql(effectivity, m2.id, "attribute[V_EffectivityExpression]"));
    }

    @Test
    void saveDeletesAnInstanceAConnectionAndAReference() throws Exception {
        String rootId = pid(FUN, "Save DelRoot");
        EnoviaReference r = expand(rootId, FUN);
        save(null, null, List.of(new DeleteCmd(obj(new EnoviaInstance(), FINST, r.instances.get(0).id, "D.1")),
                new DeleteCmd(obj(new EnoviaConnection(), "RFLPLMFunctionalConnection", r.connections.get(0).id, "")),
                new DeleteCmd(obj(new EnoviaReference(), FUN, pid(FUN, "Save DelGone"), ""))));
        r = expand(rootId, FUN);
        assertEquals(List.of("Port"), titles(r.instances));
        assertNull(r.connections);
        assertEquals("", mql("temp query bus $1 $2 $3", FUN, "Save DelGone", "*"));
    }

    @Test
    void save2SavesObjectLists() throws Exception {
        String rootId = pid(FUN, "Save S2Root");
        EnoviaReference root = expand(rootId, FUN);
        EnoviaInstance old = root.instances.get(0);
        EnoviaReference ref = obj(new EnoviaReference(), FUN, null, "Save S2 New");
        EnoviaInstance inst = inst(FINST, "New", root, ref);
        EnoviaConnection c = cnx("RFLPLMFunctionalConnection", "S2 Cnx", root, inst, root.instances.get(1));
        EnoviaReference mod = obj(new EnoviaReference(), FUN, rootId, "Save S2Root");
        mod.setAttribute("V_description", "saved by objects");
        Save2Cmd res = post(new Save2Cmd(new ArrayList<>(List.of(ref, inst, c)),
                new ArrayList<>(List.of(obj(new EnoviaInstance(), FINST, old.id, "Old"))), new ArrayList<>(List.of(mod))));
        assertEquals(List.of(0, 0, 0), List.of(res.createCmds.get(2).statusMessage, res.deleteCmds.get(0).statusMessage, res.modifyCmds.get(0).statusMessage));
        EnoviaReference r = expand(rootId, FUN);
        assertEquals(List.of("Port", "New"), titles(r.instances));
        assertEquals(List.of("S2 Cnx", r.instances.get(1).id, r.instances.get(0).id),
                List.of(r.connections.get(0).getTitle(), r.connections.get(0).getConnectionObjects().get(0).id, r.connections.get(0).getConnectionObjects().get(1).id));
        assertEquals("saved by objects", mql("print bus $1 select $2 dump", rootId, "attribute[V_description]"));
    }

    @Test
    void duplicateClonesAReferenceWithItsInstances() throws Exception {
        String src = pid(FUN, "Save DupSrc");
        EnoviaObject copy = post(new DuplicateCmd(List.of(src), List.of("Save Dup Copy"))).results.get(0);
        assertNotEquals(src, copy.id);
        assertEquals(List.of("Save Dup Copy", "Save Dup Copy"), List.of(copy.getTitle(), copy.name));
        assertEquals(List.of("C.1"), titles(expand(copy.id, FUN).instances));
    }

    @Test
    void compositeOfASaveAndARead() throws Exception {
        EnoviaReference root = obj(new EnoviaReference(), FUN, pid(FUN, "Save CompRoot"), "");
        EnoviaReference child = obj(new EnoviaReference(), FUN, pid(FUN, "Save DupChild"), "");
        CompositeCmd cmd = new CompositeCmd();
        cmd.cmds.add(new SaveCmd(List.of(new CreateInstanceCmd(inst(FINST, "K.1", root, child))), null, null));
        cmd.cmds.add(new ExpandCmd(root.id, FUN));
        List<AbstractCmd> res = post(cmd).cmds;
        assertEquals(0, res.get(0).statusMessage, res.get(0).errorMessage);
        assertEquals(List.of("K.1"), titles(((EnoviaReference) ((ExpandCmd) res.get(1)).model).instances));
    }

    @Test
    void readsAfterASaveInOneCompositeShowTheNewValues() throws Exception {
        EnoviaReference ref = obj(new EnoviaReference(), LOG, pid(LOG, "Save Target2"), "Save Target2");
        ref.setAttribute("V_description", "described in the composite");
        CompositeCmd cmd = new CompositeCmd();
        cmd.cmds.add(new SaveCmd(null, null, List.of(new ModifyCmd(ref))));
        cmd.cmds.add(new ExpandCmd(ref.id, LOG));
        cmd.cmds.add(new GetPropertyCmd(ref.id, LOG));
        List<AbstractCmd> res = post(cmd).cmds;
        assertEquals(0, res.get(0).statusMessage, res.get(0).errorMessage);
        assertEquals(List.of("described in the composite", "described in the composite"),
                List.of(((ExpandCmd) res.get(1)).model.description, ((GetPropertyCmd) res.get(2)).obj.description));
    }

    @Test
    void saveWithMistakesReportsThemWithStatus2() throws Exception {
        EnoviaReference bad = obj(new EnoviaReference(), FUN, null, "Save Bad");
        bad.setAttribute("V_Unknown", "x");
        EnoviaReference nowhere = obj(new EnoviaReference(), FUN, null, "");
        CompositeCmd cmd = new CompositeCmd();
        cmd.cmds.add(new SaveCmd(List.of(new CreateReferenceCmd(bad),
                new CreateInstanceCmd(inst(FINST, "Orphan", obj(new EnoviaReference(), FUN, pid(FUN, "Save CompRoot"), ""), nowhere))), null, null));
        SaveCmd res = (SaveCmd) post(cmd).cmds.get(0);
        assertEquals(2, res.statusMessage);
        assertEquals("\nCreation failed impossible to set attributs\nImpossible to Create Instance", res.errorMessage);
        assertEquals("", mql("temp query bus $1 $2 $3", FUN, "Save Bad", "*"));
    }

    @Test
    void representationKeepsOnlyTheSemanticRelationsItsStreamUses() throws Exception {
        String mapping = pid("EESystemMapping", "Save Mapping");
        EnoviaReference m = obj(new EnoviaReference(), "EESystemMapping", mapping, "Save Mapping");
        m.stream = "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"><mapping name=\"smile \uD83D\uDE00\"><target href=\"" + pid(LOG, "Save Target1") + "#a\"/></mapping></xmi:XMI>";
        save(null, List.of(new ModifyCmd(m)), null);
        assertEquals(List.of("Target One"), titles(post(new GetCmd(mapping, "SimpleSROn")).objects));
        String stream = post(new GetFacetCmd(mapping, "Mapping", "data")).objects.get(0).stream;
        assertTrue(stream.matches("(?s).*<mapping name=\"smile &#128512;\"><target href=\"\\d+\\.0#a\"/>.*"), stream);
    }

    @Test
    void representationWhoseStreamDoesNotParseKeepsItsSemanticRelations() throws Exception {
        String mapping = pid("EESystemMapping", "Save BadMapping");
        EnoviaReference m = obj(new EnoviaReference(), "EESystemMapping", mapping, "Save BadMapping");
        m.stream = "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"><mapping>";
        save(null, List.of(new ModifyCmd(m)), null);
        List<String> targets = titles(post(new GetCmd(mapping, "SimpleSROn")).objects);
        targets.sort(null);
        assertEquals(List.of("Target One", "Target Two"), targets);
    }

    @Test
    void streamsInNewFormatsAreWrittenAndTheOtherPostSaveStepsRun() throws Exception {
        String rootId = pid(LOG, "Save NewRoot");
        EnoviaRepReference rep = obj(new EnoviaRepReference(), "RFLVPMLogicalRepReference", pid("RFLVPMLogicalRepReference", "Save NewRep"), "Save NewRep");
        rep.ref = at(obj(new EnoviaReference(), LOG, rootId, ""));
        rep.format = "xmi";
        rep.stream = "<xmi:XMI written=\"new\"/>";
        String mapping = pid("EESystemMapping", "Save NewMapping");
        EnoviaReference m = obj(new EnoviaReference(), "EESystemMapping", mapping, "Save NewMapping");
        m.stream = "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"><mapping><target href=\"" + pid(LOG, "Save Target1") + "#a\"/></mapping></xmi:XMI>";
        EnoviaReference ext = obj(new EnoviaReference(), FUN, pid(FUN, "Save ExtRoot"), "Save ExtRoot");
        ext.setAttribute("V_CustoNote", "after the streams");
        save(null, List.of(new ModifyCmd(rep), new ModifyCmd(m), new ModifyCmd(ext)), null);
        assertEquals("<xmi:XMI written=\"new\"/>", post(new GetFacetCmd(rootId, "Behavior", "xmi")).objects.get(0).stream);
        String stream = post(new GetFacetCmd(mapping, "Mapping", "data")).objects.get(0).stream;
        assertTrue(stream.contains("<target href="), stream);
        assertEquals("after the streams", mql("print bus $1 select $2 dump", ext.id, "attribute[RFLPLMFunctionalCustoExt.V_CustoNote]"));
    }
}
