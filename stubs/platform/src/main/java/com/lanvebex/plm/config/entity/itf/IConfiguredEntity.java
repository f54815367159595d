package com.lanvebex.plm.config.entity.itf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a configured PLM object, with the models it is attached to.
 */
public interface IConfiguredEntity {

    List<String> getAttachedModels(Context ctx) throws MatrixException;

    void attachModels(Context ctx, List<String> modelIds) throws MatrixException;

    void detachModels(Context ctx, List<String> modelIds) throws MatrixException;

    boolean isCriteriaEnabled(Context ctx, String criterion) throws MatrixException;

    void enableCriterias(Context ctx, List<String> criteria) throws MatrixException;
}
