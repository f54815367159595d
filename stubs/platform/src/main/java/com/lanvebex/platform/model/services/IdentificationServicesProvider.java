package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import hoststub.Kernel;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: identifiers of the kernel's objects and connections.
 */
public class IdentificationServicesProvider {

    public static IOxidService getOxidService() throws CommonWebException {
        return new IOxidService() {
            @Override
            public Oxid getOxidFromPid(Context ctx, String physicalId) throws CommonWebException {
                Kernel.Item it = Kernel.get().item(physicalId);
                if (it == null) throw new CommonWebException("The object " + physicalId + " does not exist", 404);
                return new Oxid(it.physicalId);
            }

            @Override
            public Oxid getOxidFromPLMId(Context ctx, String plmId) throws CommonWebException {
                return getOxidFromPid(ctx, Plm.physicalIdOf(plmId));
            }
        };
    }
}
