/*
 * Runs SevLogicalRepMigration through MigrationRunner against Kernel, then checks with MQL prints
 * what the migration left. Each test builds a SEVLogicalReference with RFLVPMLogicalRepReference
 * representations linked by RFLVPMLogicalRepInstance, checks files into them and runs the
 * migration. Every SEV-discipline representation should yield an FLStreamContainer under
 * FLStreamRelation holding its file's text, and should then be deleted. Representations of other
 * disciplines stay in place. Each test uses its own object names.
 */
package com.lanvebex.system_cockpit.cosim.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import hoststub.Kernel;
import hoststub.Mql;
import hoststub.migration.MigrationRunner;
import matrix.db.Context;

/** The migration as the host's framework runs it, on the stand-in kernel. */
class SevLogicalRepMigrationTest {

    private static final String REP = "RFLVPMLogicalRepReference";

    /**
     * Folder for the files that are checked in; JUnit makes a new one for each test.
     */
    @TempDir
    Path dir;

    private Context ctx;

    @BeforeEach
    void connect() throws Exception {
        // The migration is run on this context, signed in afresh before each test.
        ctx = new Context("");
        ctx.setUser("creator");
        ctx.setPassword("Creator1");
        ctx.connect();
    }

    private static void rep(String ref, String rep, String discipline) throws Exception {
        // Creates a representation whose discipline is set through V_discipline and connects it
        // under the named reference. $1 to $3 take the trailing arguments in order.
        Mql.run("creator", "add bus $1 $2 ---.000 policy VPLM_PRIVATE V_discipline $3", REP, rep, discipline);
        Mql.run("creator", "connect bus SEVLogicalReference $1 ---.000 relationship RFLVPMLogicalRepInstance to $2 $3 ---.000", ref, REP, rep);
    }

    private static String print(String ref, String select) throws Exception {
        // Prints one select of the reference with | as the dump separator. A select that matches
        // several objects joins their values with |, and one that matches none gives the empty
        // string.
        return Mql.run("creator", "print bus SEVLogicalReference $1 ---.000 select $2 dump $3", ref, select, "|");
    }

    private void run() throws Exception {
        MigrationRunner.run(ctx, SevLogicalRepMigration.class.getName());
    }

    @Test
    void sevRepresentationBecomesStreamContainerOfItsFirstFile() throws Exception {
        Kernel.get().runScript("add bus SEVLogicalReference MigRef1 ---.000 policy VPLM_PRIVATE owner reader;", "creator");
        // Two representations on one reference; only the SEV one should be migrated.
        rep("MigRef1", "MigRep1Sev", "SEV");
        rep("MigRef1", "MigRep1Elec", "Electrical");
        Files.writeString(dir.resolve("first.sev"), "model Cabin\n  behavior \"SEV\"\n");
        Files.writeString(dir.resolve("second.sev"), "second");
        // Two files go into the SEV representation, but the assertions below expect only the text
        // of first.sev.
        for (String file : new String[] {"first.sev", "second.sev"}) {
            Mql.run("creator", "checkin bus $1 MigRep1Sev ---.000 format generic $2", REP, dir.resolve(file).toString());
        }

        run();

        // The stream attribute keeps the file text exactly, newlines and quotes included.
        assertEquals("model Cabin\n  behavior \"SEV\"\n", print("MigRef1", "from[FLStreamRelation].to.attribute[flStream]"));
        // The reference was created with owner reader and the representations by creator, so an
        // owner of reader shows the container takes its owner from the reference.
        assertEquals("SEV|reader|VPLM_PRIVATE|FLStreamContainer",
                print("MigRef1", "from[FLStreamRelation].to.attribute[flStreamCategory]") + "|"
                        + print("MigRef1", "from[FLStreamRelation].to.owner") + "|"
                        + print("MigRef1", "from[FLStreamRelation].to.policy") + "|"
                        + print("MigRef1", "from[FLStreamRelation].to.type"));
        assertNull(Kernel.get().find(REP, "MigRep1Sev", "---.000"));
        // The Electrical representation is still connected.
        assertEquals("MigRep1Elec", print("MigRef1", "from[RFLVPMLogicalRepInstance].to.name"));
    }

    @Test
    void everySevRepresentationOfAReferenceIsMigratedAndDeleted() throws Exception {
        Kernel.get().runScript("add bus SEVLogicalReference MigRef3 ---.000 policy VPLM_PRIVATE;", "creator");
        for (String rep : new String[] {"MigRep3A", "MigRep3B"}) {
            rep("MigRef3", rep, "SEV");
            // Non-ASCII text checks that the characters survive the trip from file to attribute.
            Files.writeString(dir.resolve(rep + ".sev"), "model " + rep + " \u00e9t\u00e9\n");
            Mql.run("creator", "checkin bus $1 $2 ---.000 format generic $3", REP, rep, dir.resolve(rep + ".sev").toString());
        }

        run();

        // Both containers hang on the same reference, so the print joins their streams with |, A
        // first, then B.
        assertEquals("model MigRep3A \u00e9t\u00e9\n|model MigRep3B \u00e9t\u00e9\n",
                print("MigRef3", "from[FLStreamRelation].to.attribute[flStream]"));
        assertNull(Kernel.get().find(REP, "MigRep3A", "---.000"));
        assertNull(Kernel.get().find(REP, "MigRep3B", "---.000"));
        // No RFLVPMLogicalRepInstance connection is left on the reference.
        assertEquals("", print("MigRef3", "from[RFLVPMLogicalRepInstance].to.name"));
    }

    @Test
    void sevRepresentationWithoutFileIsOnlyDeleted() throws Exception {
        Kernel.get().runScript("add bus SEVLogicalReference MigRef2 ---.000 policy VPLM_PRIVATE;", "creator");
        // Nothing is checked in, so this representation has no file.
        rep("MigRef2", "MigRep2Sev", "SEV");

        run();

        assertNull(Kernel.get().find(REP, "MigRep2Sev", "---.000"));
        // from.to.name covers every outgoing connection, so an empty answer means no container was
        // created either.
        assertEquals("", print("MigRef2", "from.to.name"));
    }
}
