package com.matrixone.datamigration.mt;

import java.util.Iterator;

import matrix.db.Context;

/**
 * Stand-in for the host platform: a plug-in of the data-migration framework. The framework makes it by
 * class name, calls {@link #init}, takes the objects from {@link #createObjectIterator} and hands them in
 * batches to the processor of {@link #createObjectProcessor}, then calls {@link #close}.
 */
public interface IDataMigration<T> {

    void init(Context ctx, MTParameters params, String[] args) throws Exception;

    Iterator<T> createObjectIterator(Context ctx) throws Exception;

    IDataMigrationProcessor<T> createObjectProcessor();

    boolean supportMultiThreading();

    default void close(Context ctx, MTReporting report) throws Exception {
    }
}
