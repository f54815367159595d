package com.matrixone.servlet;

import jakarta.servlet.http.HttpSession;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: session values of the web application.
 */
public class ServletUtil {

    public static void putSessionValue(HttpSession session, String key, String value) throws MatrixException {
        session.setAttribute(key, value);
    }
}
