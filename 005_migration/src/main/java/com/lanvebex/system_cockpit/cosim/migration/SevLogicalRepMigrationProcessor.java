/*
 * Converts the SEV logical representations of each logical reference into FLStreamContainer
 * objects. For each reference in a batch, it scans the reference's RFLVPMLogicalRepInstance
 * relationships and keeps those whose target has PLMEntity.V_discipline equal to SEV. For such a
 * target, the first attached file is checked out into memory, and a new container named by a fresh
 * UUID is created through MQL with the reference as composer. Its flStreamCategory is then set to
 * SEV and its flStream to the file text. After the relationship loop ends, the collected
 * representations are disconnected and deleted, so no relationship is removed while it is still
 * being iterated.
 */
package com.lanvebex.system_cockpit.cosim.migration;

import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.datamigration.mt.IDataMigrationProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileItr;
import matrix.db.FileList;
import matrix.db.Relationship;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SevLogicalRepMigrationProcessor implements IDataMigrationProcessor<BusinessObjectWithSelect> {
  private final XLogger logger = XLoggerFactory.getXLogger(getClass());

  @Override
  public void init(Context context) throws Exception {
    IDataMigrationProcessor.super.init(context);
    logger.trace("[SevLogicalRepMigration] Init processor");
  }

  @Override
  public void close(Context context) throws Exception {
    IDataMigrationProcessor.super.close(context);
    logger.trace("[SevLogicalRepMigration] Close processor");
  }

  public void process(Context context, List<BusinessObjectWithSelect> busObjects) throws Exception {
    for (BusinessObjectWithSelect logRefBus : busObjects) {
      String boDisplay = logRefBus.toString();
      logger.debug("[SevLogicalRepMigration] Process: {}", boDisplay);
      // A new list is made for each reference, so representations are only disconnected from the
      // reference they were found on.
      List<BusinessObject> logRepBuses = new ArrayList<>();
      // Every from-relationship is scanned; each SEV logical rep that matches is kept in
      // logRepBuses for disconnection.
      for (Iterator relItr = logRefBus.getFromRelationship(context).iterator(); relItr.hasNext();) {
        Relationship rel = (Relationship) relItr.next();
        if ("RFLVPMLogicalRepInstance".equals(rel.getTypeName())) {
          // The discipline is read on the relationship's target object, which is the candidate
          // representation.
          Attribute attr = rel.getTo().getAttributeValues(context, "PLMEntity.V_discipline");
          String discipline = attr.getValue();
          if ("SEV".equals(discipline)) {
            BusinessObject logRepBus = rel.getTo();
            // The representation is queued before its files are checked, so it is disconnected and
            // deleted later even when it has no file.
            logRepBuses.add(logRepBus);
            FileList files = logRepBus.getFiles(context);
            FileItr fItr = new FileItr(files);
            // Only the first file is read; any further files on the representation are not copied.
            if (fItr.next()) {
              File file = (File) fItr.obj();
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              // The whole file content is written into the in-memory stream bos.
              logRepBus.checkoutFile(context, false, file.getFormat(), file.getName(), bos);
              String strUUID = UUID.getNewUUIDString();

              // Builds "add bus $1 $2 $3 policy $4 owner $5 composer $6 composition $7", with the
              // type, UUID name and revision "---.000" as $1 to $3 and the values passed
              // separately as arguments.
              MqlBuilder addBusParam = new MqlBuilder("add bus")
                  .arguments("FLStreamContainer", strUUID, "---.000").clause("policy")
                  .argument("VPLM_PRIVATE").clause("owner").argument(logRefBus.getOwner(context).getName()).clause("composer")
                  .argument(logRefBus.getPhysicalId(context)).clause("composition").argument("FLStreamRelation");

              MqlUtil.mqlCommand(context, addBusParam.getCommand(), addBusParam.getArguments());

              // The empty clauses add no keyword, so the command only lists type, name and
              // revision, then flStreamCategory as $4 and SEV as $5.
              MqlBuilder flStreamCategoryParam = new MqlBuilder("mod bus").arguments("FLStreamContainer", strUUID, "---.000")
                  .clause("").argument("flStreamCategory").clause("").argument("SEV");

              MqlUtil.mqlCommand(context, flStreamCategoryParam.getCommand(), flStreamCategoryParam.getArguments());

              // Decodes as UTF-8, whatever the JVM's default charset.
              String contentFile = new String(bos.toByteArray(), StandardCharsets.UTF_8);

              // The file text is bound as argument $5 rather than written into the command string.
              MqlBuilder contentFileParam = new MqlBuilder("mod bus").arguments("FLStreamContainer", strUUID, "---.000")
                  .clause("").argument("flStream").clause("").argument(contentFile);

              MqlUtil.mqlCommand(context, contentFileParam.getCommand(), contentFileParam.getArguments());
            }
          }
        }
      }
      // Runs for each SEV representation found, after its content has been copied into the
      // new container.
      for (BusinessObject logRepBus : logRepBuses) {
        // Produces "disconnect bus $1 relationship $2 from $3", with the representation's physical
        // id, the relationship type and the reference's physical id.
        MqlBuilder disconParam = new MqlBuilder("disconnect bus").arguments(logRepBus.getPhysicalId(context))
            .clause("relationship").argument("RFLVPMLogicalRepInstance").clause("from")
            .arguments(logRefBus.getPhysicalId(context));

        // The relationship is removed before the representation object itself is deleted by its
        // physical id.
        MqlUtil.mqlCommand(context, disconParam.getCommand(), disconParam.getArguments());

        // delete
        MqlUtil.mqlCommand(context, "del bus $1", new String[] { logRepBus.getPhysicalId(context) });
      }
      logger.debug("[SevLogicalRepMigration] End process: " + boDisplay);
    }
  }
}
