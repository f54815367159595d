package com.lanvebex.vplm.modeler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.lanvebex.eea.server.modeler.EEAAuthoringModeler;
import com.lanvebex.eea.server.modeler.RFLPLMFunctionalAuthoringModeler;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.implementLinkNav.implementation.VPLMImplementLinkNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import matrix.db.Context;

/**
 * Stand-in for the host platform: a modeler session on a Context. The modelers work on the kernel
 * store directly, so a session holds no pending changes: flushing always succeeds. Modelers are
 * looked up by their class names, as registered in {@link #MODELERS}.
 */
public class PLMCoreModelerSession {

    /** The modelers by class name. */
    public static final Map<String, Function<PLMCoreModelerSession, IPLMCoreAbstractModeler>> MODELERS = new LinkedHashMap<>();

    static {
        MODELERS.put(PLMCoreAccess.class.getName(), PLMCoreAccess::new);
        MODELERS.put(VPLMImplementLinkNav.class.getName(), VPLMImplementLinkNav::new);
        MODELERS.put(PLMxLifeCycleOperations.class.getName(), PLMxLifeCycleOperations::new);
        MODELERS.put(EEAAuthoringModeler.class.getName(), s -> EEAAuthoringModeler.handIn(new EEAAuthoringModeler(s)));
        MODELERS.put(RFLPLMFunctionalAuthoringModeler.class.getName(), s -> EEAAuthoringModeler.handIn(new RFLPLMFunctionalAuthoringModeler(s)));
    }

    private final Context context;
    private boolean open;

    private PLMCoreModelerSession(Context context) {
        this.context = context;
    }

    public static PLMCoreModelerSession getPLMCoreModelerSessionFromContext(Context ctx) {
        return new PLMCoreModelerSession(ctx);
    }

    public Context getContext() {
        return context;
    }

    public void openSession() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void closeSession(boolean commit) {
        open = false;
    }

    public void commitSession(boolean close) {
        if (close) open = false;
    }

    public CommitReport flushSession() {
        return new CommitReport(CommitReport.SUCCEEDED, "");
    }

    public IPLMxCoreAccess getVPLMAccess() {
        return new PLMCoreAccess(this);
    }

    public IPLMCoreAbstractModeler getModeler(String name) throws PLMxModelerException {
        Function<PLMCoreModelerSession, IPLMCoreAbstractModeler> m = MODELERS.get(name);
        if (m == null) throw new PLMxModelerException("Unknown modeler " + name, "getModeler");
        return m.apply(this);
    }
}
