package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: transaction and user-switch helpers of the application framework.
 */
public class ContextUtil {

    /** The administrative user a pushed context runs as. */
    public static final String SUPER_USER = "User Agent";

    public static void startTransaction(Context ctx, boolean update) throws MatrixException {
        ctx.start(update);
    }

    public static void commitTransaction(Context ctx) throws MatrixException {
        ctx.commit();
    }

    public static void abortTransaction(Context ctx) {
        try {
            if (ctx.isTransactionActive()) ctx.abort();
        } catch (MatrixException e) {
            // nothing left to abort
        }
    }

    public static void pushContext(Context ctx) throws MatrixException {
        ctx.pushUser(SUPER_USER);
    }

    public static void pushContext(Context ctx, String user, String password, String vault) throws MatrixException {
        ctx.pushUser(user == null ? SUPER_USER : user);
    }

    public static void popContext(Context ctx) throws FrameworkException {
        try {
            ctx.popUser();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }
}
