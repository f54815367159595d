package com.lanvebex.platform.model.itf;

import java.util.List;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: identification of kernel objects and connections by physical id.
 */
public interface IOxidService {

    Oxid getOxidFromPid(Context ctx, String pid) throws CommonWebException;

    Oxid getOxidFromPidAndKind(Context ctx, String pid, BaseKind kind) throws CommonWebException;

    Oxid getOxidFromPLMId(Context ctx, String plmId) throws CommonWebException;

    List<Oxid> getOxidsFromPids(Context ctx, List<String> pids) throws CommonWebException, MatrixException;
}
