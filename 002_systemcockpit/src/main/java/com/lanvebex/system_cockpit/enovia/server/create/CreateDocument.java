/*
 * Creates document objects from Base64 content and links documents to parents. createReference
 * decodes the stream into a file in a fresh temporary folder and creates a Document object titled
 * with the reference name. It checks the file in through commitFileToObject, stores the resulting
 * id on xref, and deletes the temporary file. createInstance links an existing document either
 * through the DMT modeler, when the parent is a PLM object, or through a vaulted-objects
 * relationship otherwise. createConnection returns null.
 */
package com.lanvebex.system_cockpit.enovia.server.create;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.ICBPCreate;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.dmt.interfaces.IDMTOperations;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class CreateDocument implements ICBPCreate {

  @Override
  public EnoviaReference createReference(EnoviaReference xref, BasicSwitchAdapter adapter)
      throws Exception {
    String name = null;
    String description = null;

    // Without a stream nothing is created, and xref returns with its id as given.
    if (xref.stream != null) {
      String filename = xref.findAttribute("fileName");
      String tmpdir = System.getProperty("java.io.tmpdir");
      String uuid = UUID.randomUUID().toString();
      // A random UUID per call gives each upload its own folder under the system temporary
      // directory.
      File folder = new File(tmpdir, uuid);

      if (!folder.exists())
        folder.mkdir();

      // Keep only the last path element so the file stays inside the temporary folder
      File file = new File(folder, new File(filename).getName());

      // The folder is new, so the file is normally absent. If the file exists, or createNewFile
      // returns false, no document is created and the id stays as given.
      if (!file.exists()) {
        try {
          if (file.createNewFile()) {
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
              // The whole stream is decoded in memory and written with append set to false.
              fos.write(Base64.getDecoder().decode(xref.stream.getBytes()));
              fos.flush();
            } finally {
              fos.close();
            }
            // File is written

            DomainObject dfDoc = DomainObject.newInstance(adapter.getContext());
            dfDoc.createObject(adapter.getContext(), DomainConstants.TYPE_DOCUMENT, null, null, null,
                null);

            dfDoc.setAttributeValue(adapter.getContext(), DomainConstants.ATTRIBUTE_TITLE, xref.name);
            CommonDocument doc = new CommonDocument(dfDoc);
            // Commit the file
            commitFileToObject(adapter.getContext(), file, doc);

            // Get id
            String id = doc.getObjectId(adapter.getContext());

            // An id containing a dot is converted to a PLM id through the core access and reduced
            // to its physical id. An id without a dot is stored as returned.
            if (id.contains(".")) {
              String uuids[] = adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[] {id});
              id = PLMIDAnalyser.getPhysicalID(uuids[0]);
            }

            xref.id = id;
          }
        } finally {
          // Cleanup
          try {
            // Cleanup runs after check-in has read the file, and after a failure too. Cleanup
            // failures are ignored so the assigned id is still returned.
            if (file != null)
              file.delete();

            if (folder != null)
              folder.delete();
          } catch (Exception e) {
          }
        }
      }
    }
    return xref;
  }

  /**
   * Commit a file to the document
   * 
   * @param context is the Matrix context used.
   * @param file is the file to check in.
   * @param doc is the document receiving the file.
   * @throws MatrixException if the operation fails.
   */

  public void commitFileToObject(Context context, File file, CommonDocument doc)
      throws MatrixException {

    String fileName = file.getName();
    String comment = "Saved by EEA";
    HashMap hmToSelect = new HashMap();
    // The result of openObject is kept and handed back to closeObject once versioning is done.
    Boolean lockFound = doc.openObject(context);

    StringList select = new StringList();
    select.addElement(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
    Map mpObjData = doc.getInfo(context, select); // get the object map and attr
    StringList fileNames = (StringList) mpObjData.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);

    // If the active version already holds a file of the same name, that version is revised under a
    // lock. A new name, or no files at all, creates a new version with the fixed comment.
    if (fileNames != null && fileNames.contains(fileName)) {
      doc.lock(context);
      doc.reviseVersion(context, fileName, fileName, hmToSelect);
      // it is needed to unlock the actual version
      doc.unlock(context);
    } else {
      doc.createVersion(context, comment, fileName, hmToSelect);
    }

    doc.closeObject(context, lockFound);

    // The check-in reads the file by name from its folder, so the file must still exist here.
    // createReference deletes it only after this method returns or throws.
    FcsSupport.fcsCheckin(doc.getObjectId(context), context,
        true, true, DomainConstants.FORMAT_GENERIC,
        "", file.getName(), file.getParent());
  }

  @Override
  public EnoviaInstance createInstance(EnoviaInstance xInst, EnoviaReference parentRef,
      EnoviaReference doc, BasicSwitchAdapter adapter) throws Exception {

    // For a PLM parent, the document id is converted to a PLM id and attached to the parent
    // reference. The instance id is the physical id of the attachment's PLM identifier.
    if (adapter.isPLMObject(parentRef.id)) {
      // Create LINK
      String coreId = adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[] {doc.id})[0];
      xInst.id = PLMIDAnalyser.getPhysicalID(((IDMTOperations) adapter.getModeler(adapter.session,
          "com.lanvebex.vplm.modeler.dmt.implementation.PLMxDMT")).attachDocToReference(
              (PLMxReferenceEntity) adapter.getPLMxEntityDef(parentRef.id), coreId, false)
          .getPLMIdentifier());
      // hasPLMModification is set only on this path; the relationship path leaves it as it was.
      adapter.hasPLMModification = true;
    } else {
      // 3DEXP related
      BusinessObject m1ParentRef = new BusinessObject(parentRef.id);
      BusinessObject m1Doc = new BusinessObject(doc.id);
      RelationshipType relType =
          new RelationshipType(DomainConstants.RELATIONSHIP_VAULTED_OBJECTS_REV2);
      // The instance id is the name of the relationship that connect returns.
      xInst.id = m1ParentRef.connect(adapter.getContext(), null, relType, true, m1Doc).getName();
    }

    return xInst;
  }

  @Override
  public EnoviaConnection createConnection(EnoviaConnection conn, EnoviaReference parentRef,
      BasicSwitchAdapter adapter) throws Exception {
    return null;
  }

}
