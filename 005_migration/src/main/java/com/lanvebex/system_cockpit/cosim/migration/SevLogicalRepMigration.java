/*
 * Feeds the migration framework every business object of type SEVLogicalReference, selected with
 * its physicalid, and supplies the processor that converts them. The init and close steps only
 * log. createObjectIterator runs the type query and wraps the resulting QueryIterator in
 * IteratorAdapterForBO so the framework can walk it as a plain Iterator.
 */
package com.lanvebex.system_cockpit.cosim.migration;

import com.matrixone.datamigration.mt.IDataMigration;
import com.matrixone.datamigration.mt.IDataMigrationProcessor;
import com.matrixone.datamigration.mt.IteratorAdapterForBO;
import com.matrixone.datamigration.mt.MTParameters;
import com.matrixone.datamigration.mt.MTReporting;

import java.util.Iterator;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SevLogicalRepMigration implements IDataMigration<BusinessObjectWithSelect> {
  private final XLogger logger = XLoggerFactory.getXLogger(getClass());

  public void init(Context ctx, MTParameters params, String[] args) throws Exception {
    logger.trace("[SevLogicalRepMigration] Init iterator creation");
  }

  @Override
  public void close(Context ctx, MTReporting report) throws Exception {
    IDataMigration.super.close(ctx, report);
    logger.trace("[SevLogicalRepMigration] Close iterator");
  }

  /**
   * Only the type is set on the query, so every SEVLogicalReference is returned regardless of
   * name, revision or other properties.
   */
  public Iterator<BusinessObjectWithSelect> createObjectIterator(Context context) throws Exception {
    logger.debug("[SevLogicalRepMigration] Start iterator creation");
    Query query = new Query();
    StringList selects = null;
    query.setBusinessObjectType("SEVLogicalReference");

    selects = new StringList(new String[] { "physicalid" });

    QueryIterator qItr = query.getIterator(context, selects, (short) 1024);
    logger.debug("[SevLogicalRepMigration] End iterator creation");
    return new IteratorAdapterForBO(qItr);
  }

  public IDataMigrationProcessor<BusinessObjectWithSelect> createObjectProcessor() {
    return new SevLogicalRepMigrationProcessor();
  }

  /**
   * Reports to the framework that processing may be multi-threaded.
   */
  public boolean supportMultiThreading() {
    return true;
  }

}
