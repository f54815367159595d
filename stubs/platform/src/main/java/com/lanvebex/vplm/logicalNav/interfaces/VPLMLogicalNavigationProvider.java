package com.lanvebex.vplm.logicalNav.interfaces;

import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: logical navigation on the kernel store.
 */
public class VPLMLogicalNavigationProvider {

    public VPLMLogicalNavigationProvider(PLMCoreModelerSession session) {
    }

    public LogicalNavigationServices getLogicalNavigationServices() {
        return new LogicalNavigationServices();
    }

    public ILogicalConnectionPointFactory getLogicalConnectionPointFactory() {
        return new ILogicalConnectionPointFactory() {
            @Override
            public ILogicalConnectionPoint createLogicalConnectionPointFromEntities(Context ctx, PLMxEntityDef[] path) {
                return createLogicalConnectionPointFromEntities(path);
            }

            @Override
            public ILogicalConnectionPoint createLogicalConnectionPointFromEntities(PLMxEntityDef[] path) {
                return () -> path;
            }
        };
    }

    /** The logical navigation services. */
    public static class LogicalNavigationServices {

        /** The logical connections (RFLVPMLogicalConnection) the reference owns. */
        public PLMxConnectionEntity[] getLogicalConnections(PLMxReferenceEntity reference) {
            return Plm.connectionEntities(reference.getPLMIdentifier(), "RFLVPMLogicalConnection");
        }

        public PLMxJExpandSet whereUsed(String plmId, int depth) {
            return Plm.whereUsed(plmId, depth);
        }
    }
}
