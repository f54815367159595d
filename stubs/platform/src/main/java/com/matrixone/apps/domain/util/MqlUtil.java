/*
 * This stub ignores the history flag, so both overloads act alike.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the application framework's MQL entry point.
 */
public class MqlUtil {

    public static String mqlCommand(Context ctx, String command, String... params) throws FrameworkException {
        try {
            return MQLCommand.exec(ctx, command, params);
        } catch (FrameworkException e) {
            throw e;
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public static String mqlCommand(Context ctx, String command, boolean history, String... params) throws FrameworkException {
        return mqlCommand(ctx, command, params);
    }
}
