package com.matrixone.servlet;

import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the web application's hold on the signed-in user's Context,
 * kept in the HTTP session.
 */
public class Framework {

    private static final String CONTEXT = "hoststub.context";

    public static boolean isLoggedIn(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(CONTEXT) != null;
    }

    public static Context getFrameContext(HttpSession session) {
        return session == null ? null : (Context) session.getAttribute(CONTEXT);
    }

    public static Context getFrameContext(HttpServletRequest request) {
        return getFrameContext(request.getSession(false));
    }

    public static Context getContext(HttpSession session) throws MatrixException {
        return getFrameContext(session);
    }

    public static void setContext(HttpSession session, Context ctx) {
        session.setAttribute(CONTEXT, ctx);
    }

    public static Locale getLocale(String acceptLanguage) throws MatrixException {
        return acceptLanguage == null || acceptLanguage.isEmpty() ? Locale.ENGLISH
                : Locale.forLanguageTag(acceptLanguage.split("[,;]")[0].trim());
    }
}
