package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

/**
 * Stand-in for the host platform: gives the identifiers of objects and connections.
 */
public interface IOxidService {

    Oxid getOxidFromPid(Context ctx, String physicalId) throws CommonWebException;

    Oxid getOxidFromPLMId(Context ctx, String plmId) throws CommonWebException;
}
