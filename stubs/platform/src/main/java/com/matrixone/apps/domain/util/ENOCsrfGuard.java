package com.matrixone.apps.domain.util;

import jakarta.servlet.http.HttpSession;
import matrix.db.Context;

/**
 * Stand-in for the host platform: the CSRF guard of write requests. A request passes when it carries the
 * token that the HTTP session holds under the token's name.
 */
public class ENOCsrfGuard {

    public static void validateRequest(Context ctx, HttpSession session, String tokenName, String token) throws FrameworkException {
        Object expected = session == null ? null : session.getAttribute(tokenName);
        if (token == null || !token.equals(expected)) throw new FrameworkException("Invalid or missing " + tokenName);
    }
}
