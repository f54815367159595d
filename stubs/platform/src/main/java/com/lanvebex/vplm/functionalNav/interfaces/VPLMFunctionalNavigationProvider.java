package com.lanvebex.vplm.functionalNav.interfaces;

import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: functional navigation on the kernel store.
 */
public class VPLMFunctionalNavigationProvider {

    public VPLMFunctionalNavigationProvider(PLMCoreModelerSession session) {
    }

    public FunctionalNavigationServices getFunctionalNavigationServices() {
        return new FunctionalNavigationServices();
    }

    public IFunctionalConnectionPointFactory getFunctionalConnectionPointFactory() {
        return new IFunctionalConnectionPointFactory() {
            @Override
            public IFunctionalConnectionPoint createFunctionalConnectionPointFromEntities(Context ctx, PLMxEntityDef[] path) {
                return createFunctionalConnectionPointFromEntities(path);
            }

            @Override
            public IFunctionalConnectionPoint createFunctionalConnectionPointFromEntities(PLMxEntityDef[] path) {
                return () -> path;
            }
        };
    }

    /** The functional navigation services. */
    public static class FunctionalNavigationServices {

        /** The functional connections (RFLPLMFunctionalConnection) the reference owns. */
        public PLMxConnectionEntity[] getFunctionalConnections(PLMxReferenceEntity reference) {
            return Plm.connectionEntities(reference.getPLMIdentifier(), "RFLPLMFunctionalConnection");
        }

        public PLMxJExpandSet whereUsed(String plmId, int depth) {
            return Plm.whereUsed(plmId, depth);
        }
    }
}
