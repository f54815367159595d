/*
 * Each method here throws instead of handling folder contents as the host platform does.
 */
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a folder of the application framework (reached by no code of the build).
 */
public class WorkspaceVault extends DomainObject {

    public WorkspaceVault(String id) throws MatrixException {
        super(id);
    }

    public void setContentRelationshipType(String relationship) {
        throw new UnsupportedOperationException("Folders: not in the platform stand-in");
    }

    public MapList getItems(Context ctx, StringList selects, Object a, Object b, Object c) throws MatrixException {
        throw new MatrixException("Folders: not in the platform stand-in");
    }

    public void addItems(Context ctx, String[] ids) throws MatrixException {
        throw new MatrixException("Folders: not in the platform stand-in");
    }
}
