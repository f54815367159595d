/*
 * Drives ImplementLinkNavHandler and ImplementLinkAuthoringHandler directly on one context that is
 * signed in for the whole class. Structure builds two logical references, each with a child
 * instance. Its linked method writes, through MQL, a scope link between the references and an
 * implement link between the instances as two revisions of one RFLPLMImplementConnection object,
 * tied by SemanticRelation paths. The tests read links back by id, by reference and by occurrence,
 * create links through the authoring handler, delete one, and check the codes and messages of
 * ImplementLinkServiceException. Each test gives Structure its own name prefix.
 */
package com.lanvebex.system_cockpit.implementLinks.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.system_cockpit.implementLinks.rest.authoring.ImplementLinkAuthoringHandler;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLink;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkServiceException;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementObjectOrConnection;
import com.lanvebex.system_cockpit.implementLinks.rest.navigation.ImplementLinkNavHandler;

import hoststub.Kernel;
import hoststub.Mql;
import matrix.db.Context;

/**
 * The work of the implement-link routes, behind their licence check: the navigation and authoring
 * handlers on a signed-in context.
 */
class ImplementLinkHandlersTest {

    /**
     * The connection type the handlers accept, and also the type of the bus objects that linked
     * creates.
     */
    static final String TYPE = "RFLPLMImplementConnection";
    /**
     * Shared by every test; after a failed authoring call the tests assert that no transaction is
     * left open on it.
     */
    static Context ctx;

    @BeforeAll
    static void signIn() throws Exception {
        ctx = new Context("");
        ctx.setUser("creator");
        ctx.setPassword("Creator1");
        ctx.connect();
    }

    /** References S and T, each with one instance (si, ti) of a child; ids by physical id. */
    static final class Structure {
        /**
         * Physical ids: s and t of the references, si and ti of the instance connections under
         * them.
         */
        final String s, t, si, ti;

        Structure(String p) throws Exception {
            Kernel k = Kernel.get();
            String r = "RFLVPMLogicalReference", add = "add connection $1 from $2 $3 $4 to $5 $6 $7";
            // Four references named from the prefix, all at revision A: S, its child SC, T and its
            // child TC.
            for (String n : new String[] {"-S", "-SC", "-T", "-TC"}) Mql.run("creator", "add bus $1 $2 $3", r, p + n, "A");
            // Instance connections S to SC and T to TC, each end given by type, name and revision.
            Mql.run("creator", add, "RFLVPMLogicalInstance", r, p + "-S", "A", r, p + "-SC", "A");
            Mql.run("creator", add, "RFLVPMLogicalInstance", r, p + "-T", "A", r, p + "-TC", "A");
            s = k.find("RFLVPMLogicalReference", p + "-S", "A").physicalId;
            t = k.find("RFLVPMLogicalReference", p + "-T", "A").physicalId;
            // relsOf with true yields the S to SC instance here, the only connection S has at this
            // point.
            si = k.relsOf(k.bus(s), true).get(0).physicalId;
            ti = k.relsOf(k.bus(t), true).get(0).physicalId;
        }

        /** A scope link S to T and an implement link si to ti, written by MQL; answers the implement link's id. */
        String linked() throws Exception {
            String link = s + "-L", path = "add path $1 owner bus $2 $3 $4 role $5 element $6 $7";
            for (String rev : new String[] {"S", "I"}) {
                Mql.run("creator", "add bus $1 $2 $3", TYPE, link, rev);
                // Each revision is owned by S through a V_Owner connection.
                Mql.run("creator", "add connection $1 from $2 to $3 $4 $5", "VPLMrel/PLMConnection/V_Owner", s, TYPE, link, rev);
            }
            Mql.run("creator", path, "SemanticRelation", TYPE, link, "S", "Implemented", "bus", t);
            Mql.run("creator", path, "SemanticRelation", TYPE, link, "I", "Implementing", "connection", si);
            Mql.run("creator", path, "SemanticRelation", TYPE, link, "I", "Implemented", "connection", ti);
            // The implement link's id is that of revision I.
            return Kernel.get().find(TYPE, s + "-L", "I").physicalId;
        }
    }

    /**
     * Renders a link as two kind:id lists, such as connection:si -> connection:ti, so a whole link
     * compares in one assertion.
     */
    static String sides(ImplementLink link) {
        return kinds(link.getImplementing()) + " -> " + kinds(link.getImplemented());
    }

    static String kinds(List<ImplementObjectOrConnection> side) {
        return side.stream().map(o -> o.getKind() + ":" + o.getId()).collect(Collectors.joining(","));
    }

    /**
     * One implementing and one implemented element with only their ids set; kind and connection
     * type stay unset.
     */
    static ImplementLink input(String implementing, String implemented) {
        ImplementLink link = new ImplementLink();
        ImplementObjectOrConnection a = new ImplementObjectOrConnection();
        a.setId(implementing);
        link.getImplementing().add(a);
        ImplementObjectOrConnection b = new ImplementObjectOrConnection();
        b.setId(implemented);
        link.getImplemented().add(b);
        return link;
    }

    @Test
    void implementConnectionById() throws Exception {
        Structure x = new Structure("rest-get");
        String id = x.linked();
        // Read by id, the link shows both ends as connections: si implementing ti.
        ImplementLink link = new ImplementLinkNavHandler(ctx).getImplementConnection(id);
        assertEquals(id, link.getId());
        assertEquals(TYPE, link.getConnectionType());
        assertEquals("connection:" + x.si + " -> connection:" + x.ti, sides(link));
    }

    @Test
    void linksOfAReference() throws Exception {
        Structure x = new Structure("rest-ref");
        x.linked();
        ImplementLinkNavHandler nav = new ImplementLinkNavHandler(ctx);
        // From S with true, the scope link is found with S implementing T. From T with false the
        // same link is found, and from T with true none is.
        List<ImplementLink> implemented = nav.getImplementsFromReference(x.s, TYPE, true);
        assertEquals(1, implemented.size());
        assertEquals("object:" + x.s + " -> object:" + x.t, sides(implemented.get(0)));
        List<ImplementLink> implementing = nav.getImplementsFromReference(x.t, TYPE, false);
        assertEquals(implemented.get(0).getId(), implementing.get(0).getId());
        assertEquals(0, nav.getImplementsFromReference(x.t, TYPE, true).size());
        ImplementLinkServiceException e = assertThrows(ImplementLinkServiceException.class,
                () -> nav.getImplementsFromReference(x.s, "Derived Requirement", true));
        assertEquals(400, e.code);
        assertEquals("Invalid connection type", e.message);
    }

    @Test
    void linksOfAnOccurrencePath() throws Exception {
        Structure x = new Structure("rest-occ");
        String id = x.linked();
        ImplementLinkNavHandler nav = new ImplementLinkNavHandler(ctx);
        // Each occurrence path here holds one instance. si finds the link as implementing and ti
        // as implemented, while ti as implementing finds none.
        assertEquals(id, nav.getImplementsFromOccurence(Collections.singletonList(x.si), TYPE, true).get(0).getId());
        assertEquals(id, nav.getImplementsFromOccurence(Collections.singletonList(x.ti), TYPE, false).get(0).getId());
        assertEquals(0, nav.getImplementsFromOccurence(Collections.singletonList(x.ti), TYPE, true).size());
    }

    @Test
    void scopeAndImplementLinksCreated() throws Exception {
        Structure x = new Structure("rest-new");
        ImplementLinkAuthoringHandler authoring = new ImplementLinkAuthoringHandler(ctx);
        // With no scope link yet between S and T, creating the implement link fails with 500
        // noExistingScope, and no transaction is left open on ctx.
        ImplementLinkServiceException noScope = assertThrows(ImplementLinkServiceException.class,
                () -> authoring.createImplementLinks(Collections.singletonList(input(x.si, x.ti))));
        assertEquals(500, noScope.code);
        assertEquals("noExistingScope", noScope.message);
        assertFalse(ctx.isTransactionActive());

        // Once scopeLinks has linked S to T, the same implement-link input succeeds and yields an
        // item of the implement connection type.
        List<ImplementLink> scope = authoring.scopeLinks(Collections.singletonList(input(x.s, x.t)));
        assertEquals("object:" + x.s + " -> object:" + x.t, sides(scope.get(0)));
        List<ImplementLink> created = authoring.createImplementLinks(Collections.singletonList(input(x.si, x.ti)));
        assertEquals("connection:" + x.si + " -> connection:" + x.ti, sides(created.get(0)));
        assertEquals(TYPE, Kernel.get().item(created.get(0).getId()).type);

        ImplementLink two = input(x.s, x.t);
        // The implemented side now holds two entries, the same object twice, which scopeLinks
        // refuses with 400.
        two.getImplemented().add(two.getImplemented().get(0));
        ImplementLinkServiceException tooMany = assertThrows(ImplementLinkServiceException.class,
                () -> authoring.scopeLinks(Collections.singletonList(two)));
        assertEquals(400, tooMany.code);
        assertEquals("Too much implemented for scopeLinks", tooMany.message);

        ImplementLink notALink = input(x.s, x.t);
        // A reference type given as the connection type is refused with patternNOTAuthorized,
        // again leaving no transaction open.
        notALink.setConnectionType("RFLVPMLogicalReference");
        ImplementLinkServiceException refused = assertThrows(ImplementLinkServiceException.class,
                () -> authoring.scopeLinks(Collections.singletonList(notALink)));
        assertEquals("patternNOTAuthorized", refused.message);
        assertFalse(ctx.isTransactionActive());
    }

    @Test
    void implementConnectionDeleted() throws Exception {
        Structure x = new Structure("rest-del");
        String id = x.linked();
        // deleteImplementLink answers the link as it stood, both ends included, and afterwards
        // Kernel no longer holds the item.
        ImplementLink deleted = new ImplementLinkAuthoringHandler(ctx).deleteImplementLink(id);
        assertEquals("connection:" + x.si + " -> connection:" + x.ti, sides(deleted));
        assertNull(Kernel.get().item(id));
    }

    @Test
    void unknownIdsAnswerNotFound() throws Exception {
        // An unknown id gets 404 with the id followed by not found!, and a lookup by unknown
        // reference also gets 404.
        ImplementLinkServiceException get = assertThrows(ImplementLinkServiceException.class,
                () -> new ImplementLinkNavHandler(ctx).getImplementConnection("nowhere"));
        assertEquals(404, get.code);
        assertEquals("nowhere not found!", get.message);
        ImplementLinkServiceException ref = assertThrows(ImplementLinkServiceException.class,
                () -> new ImplementLinkNavHandler(ctx).getImplementsFromReference("nowhere", TYPE, true));
        assertEquals(404, ref.code);
    }
}
