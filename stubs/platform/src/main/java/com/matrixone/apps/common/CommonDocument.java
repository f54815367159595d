package com.matrixone.apps.common;

import java.util.Map;

import com.matrixone.apps.domain.DomainObject;

import hoststub.Kernel;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a document of the application framework, on the kernel store.
 */
public class CommonDocument extends DomainObject {

    public static final String SELECT_FILE_NAMES_OF_ACTIVE_VERSION = "format.file";

    public CommonDocument(String id) throws MatrixException {
        super(id);
    }

    public CommonDocument(BusinessObject bo) throws MatrixException {
        super(bo.getObjectId());
    }

    public boolean isLocked(Context ctx) throws MatrixException {
        return !bus().lockedBy.isEmpty();
    }

    public void lock(Context ctx) throws MatrixException {
        if (isLocked(ctx)) throw new MatrixException("Business object is already locked");
        bus().lockedBy = ctx.getUser();
    }

    public void unlock(Context ctx) throws MatrixException {
        bus().lockedBy = "";
    }

    public Map getInfo(Context ctx, matrix.util.StringList selects) throws MatrixException {
        Map<String, Object> res = new java.util.HashMap<>();
        synchronized (Kernel.get()) {
            for (String s : selects) res.put(s, new matrix.util.StringList(hoststub.Select.values(bus(), s).toArray(new String[0])));
        }
        return res;
    }

    /**
     * The three version methods always throw in this stub, whereas the platform's document class
     * creates, revises and deletes document versions.
     */
    public Object createVersion(Context ctx, String comment, String fileName, Map attributes) throws MatrixException {
        throw new MatrixException("Document versions: not in the platform stand-in");
    }

    public Object reviseVersion(Context ctx, String fileName, String newFileName, Map attributes) throws MatrixException {
        throw new MatrixException("Document versions: not in the platform stand-in");
    }

    public void deleteVersion(Context ctx, String fileName, boolean all) throws MatrixException {
        throw new MatrixException("Document versions: not in the platform stand-in");
    }
}
