package com.lanvebex.eea.server.modeler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import hoststub.Kernel;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the logical representation authoring modeler
 * ("com.lanvebex.eea.server.modeler.EEAAuthoringModeler"), which changes the semantic relations (the
 * SemanticRelation paths) of a representation in the kernel store.
 * <p>
 * The code casts this modeler to its own interface IVPLMModificationModeler, which the host hands it
 * in by: {@link #handIn} answers a proxy implementing that interface (looked up by name) that calls
 * the modeler's method of the same name and parameters.
 */
public class EEAAuthoringModeler implements IPLMCoreAbstractModeler {

    static final String MODIFICATION_MODELER = "com.lanvebex.system_cockpit.enovia.server.modeler.IVPLMModificationModeler";

    public EEAAuthoringModeler(PLMCoreModelerSession session) {
    }

    @Override
    public String getModelerName() {
        return getClass().getName();
    }

    /** Removes the given semantic relations from the representation. */
    public void deleteRelationsOnExistingRepresentation(PLMxRepresentationEntity rep, PLMxSemanticRelation[] relations, Context ctx)
            throws PLMxModelerException {
        synchronized (Kernel.get()) {
            Kernel.Item it = Plm.item(rep.getPLMIdentifier());
            if (it == null) throw new PLMxModelerException("Representation " + rep + " does not exist", "deleteRelationsOnExistingRepresentation");
            for (PLMxSemanticRelation r : relations) it.paths.removeIf(p -> p.id == r.getIdRel());
        }
    }

    /** The modeler as the code sees it: implementing IVPLMModificationModeler too. */
    public static IPLMCoreAbstractModeler handIn(EEAAuthoringModeler modeler) {
        try {
            Class<?> itf = Class.forName(MODIFICATION_MODELER, false, Thread.currentThread().getContextClassLoader());
            return (IPLMCoreAbstractModeler) Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] {IPLMCoreAbstractModeler.class, itf},
                    (proxy, m, args) -> {
                        Method target;
                        try {
                            target = modeler.getClass().getMethod(m.getName(), m.getParameterTypes());
                        } catch (NoSuchMethodException e) {
                            throw new UnsupportedOperationException(m.getName() + ": not in the platform stand-in");
                        }
                        try {
                            return target.invoke(modeler, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        } catch (ClassNotFoundException e) {
            return modeler;
        }
    }
}
