package com.matrixone.datamigration.mt;

import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for the host platform: the data-migration framework's worker that processes one batch of objects at a time.
 */
public interface IDataMigrationProcessor<T> {

    default void init(Context ctx) throws Exception {
    }

    void process(Context ctx, List<T> objects) throws Exception;

    default void close(Context ctx) throws Exception {
    }
}
