package com.lanvebex.enovia.versioning.interfaces;

import java.util.Map;

import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the versioning services.
 */
public interface IVersioningServices {

    IRequestGraphVersion newRequestGraphVersion(String physicalId);

    void getGraphs(Context ctx, ENOVersioningOptions options, Map<String, IRequestGraphVersion> requests)
            throws ENOVersioningException, MatrixException;
}
