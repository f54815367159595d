package com.lanvebex.platform.restServices;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the base of the REST services. The authenticated context is the one
 * the host's login page keeps in the HTTP session.
 */
public class RestService {

    private String serviceName;

    protected void declareServiceName(String name) {
        this.serviceName = name;
    }

    protected Context getAuthenticatedContext(HttpServletRequest request, boolean needLogin) throws MatrixException {
        HttpSession session = request.getSession(false);
        Context ctx = Framework.getFrameContext(session);
        if (ctx == null && needLogin) throw new MatrixException("Not logged in: sign in at /servlet/login");
        return ctx;
    }
}
