package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import hoststub.Kernel;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the identification services, on the kernel store.
 */
public class IdentificationServicesProvider {

    private static final IOxidService SERVICE = new IOxidService() {

        @Override
        public Oxid getOxidFromPid(Context ctx, String pid) throws CommonWebException {
            Kernel.Item it = Kernel.get().item(pid);
            if (it == null) throw new CommonWebException(404, "An internal server error occurred: no object or connection has the id " + pid);
            return new Oxid(it);
        }

        @Override
        public Oxid getOxidFromPidAndKind(Context ctx, String pid, BaseKind kind) throws CommonWebException {
            Oxid oxid = getOxidFromPid(ctx, pid);
            if (oxid.getKind() != kind) throw new CommonWebException(400, pid + " is not a " + kind);
            return oxid;
        }

        @Override
        public Oxid getOxidFromPLMId(Context ctx, String plmId) throws CommonWebException {
            return getOxidFromPid(ctx, Plm.physicalIdOf(plmId));
        }

        @Override
        public List<Oxid> getOxidsFromPids(Context ctx, List<String> pids) throws CommonWebException {
            List<Oxid> res = new ArrayList<>();
            for (String pid : pids) res.add(getOxidFromPid(ctx, pid));
            return res;
        }
    };

    public static IOxidService getOxidService() throws CommonWebException {
        return SERVICE;
    }
}
