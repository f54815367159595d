/*
 * Writes an uploaded file, carried as Base64 text in the object's stream, into a fresh directory
 * under the JVM temp directory and checks it in to the document business object with the object's
 * id. modify builds the temporary file and hands it to commitFileToObject, which revises the
 * same-named version or replaces all active versions, then vaults the file through FCS. Objects
 * without a stream are left untouched.
 */
package com.lanvebex.system_cockpit.enovia.server.modification;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.IPLMModify;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DocumentModifier implements IPLMModify {

    @Override
    public void modify(final BasicSwitchAdapter adapter, final EnoviaObject object) throws Exception {

    	File tmpFile = null;
    	File tmpDir = null;
    	if(object.stream != null) {
    		// Create the file
    		String fileName = object.findAttribute("fileName");
    		// 1. create a dir from temporary dir
    		String tempPath =  System.getProperty("java.io.tmpdir");
    		// A random UUID directory per call keeps two uploads with the same file name apart.
    		String dirName = UUID.randomUUID().toString();
    		tmpDir = new File(tempPath, dirName);
    		if(!tmpDir.exists()) {
    			tmpDir.mkdir();
    		}
    		// 2. Create file
    		tmpFile = new File(tmpDir,fileName);
    		// The canonical path must stay inside the new directory; a name such as ../x resolves
    		// outside it, so the directory is removed and the call fails before anything is
    		// written.
    		if(!tmpFile.getCanonicalFile().toPath().startsWith(tmpDir.getCanonicalFile().toPath())) {
    			tmpDir.delete();
    			throw new IOException("Invalid file name: " + fileName);
    		}
    		// If the file already exists, nothing is written or checked in and the cleanup below
    		// does not run.
    		if(!tmpFile.exists()) {
    			try {
    				// create the file: data are in stream variable
    				if(tmpFile.createNewFile()) {
    					try (FileOutputStream stream = new FileOutputStream(tmpFile, false)) {
    						// content
    						stream.write(Base64.getDecoder().decode(object.stream.getBytes()));
    						stream.flush();
    					}
    					BusinessObject tmpObj = new BusinessObject(object.id);
    					CommonDocument tmpDoc = new CommonDocument(tmpObj);
    					commitFileToObject(adapter.getContext(), tmpFile, tmpDoc);
    				}
    			} finally {
    				// delete file and directory
    				try {
    					// Cleanup runs on this branch whether or not the check-in succeeds, and a
    					// cleanup failure never hides the check-in's own result.
    					if(tmpFile != null) {
    						tmpFile.delete();
    					}
    					if(tmpDir != null) {
    						tmpDir.delete();
    					}
    				}
    				catch(Exception ex) {
    					// do nothing
    				}
    			}
    		}
    	}
    }

	public void commitFileToObject(Context context, File pFile, CommonDocument doc) throws MatrixException {

		String fileName = pFile.getName();
		HashMap revisionMap = new HashMap<>();
		// The flag returned by openObject is handed back to closeObject below.
		Boolean wasInTransaction = doc.openObject(context);
		StringList slSelect = new StringList();
		slSelect.addElement(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
		String commentStr = "Saved by EEA";
		Map info = doc.getInfo(context, slSelect);
		String currentFile = null;
		StringList slValues = (StringList) info.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
		// Same name already active: with active files [a.pdf], uploading a.pdf revises a.pdf, and
		// the lock is released in finally even if revising fails.
		if(slValues != null && slValues.contains(fileName)){
        //revise version
            doc.lock(context);
            try {
                doc.reviseVersion(context,fileName, fileName, revisionMap);
            } finally {
                doc.unlock(context);
            }
		} else {
        //create version
			if(slValues != null && !slValues.isEmpty()){
				// Different name: every active file version is deleted first, unlocking the
				// document if needed, so uploading b.pdf over [a.pdf] leaves only b.pdf.
				Iterator iterator = slValues.iterator();
				while(iterator.hasNext()) {
					Object item = iterator.next();
					if(item instanceof String) {
						currentFile =(String) item;
						if(doc.isLocked(context)){
							doc.unlock(context);
						}
						// delete version !!!
						doc.deleteVersion(context,currentFile, true);
					}
				}
			}
			doc.createVersion(context,commentStr,fileName, revisionMap);
		}

		// The id is read before closeObject and passed to the FCS check-in, which takes the file
		// by name from its temp directory.
		String objectid = doc.getObjectId(context);
		doc.closeObject(context,wasInTransaction);
    // vault the file
		FcsSupport.fcsCheckin(objectid,context,true,true,DomainConstants.FORMAT_GENERIC,"",pFile.getName(),pFile.getParent());
	}

}
