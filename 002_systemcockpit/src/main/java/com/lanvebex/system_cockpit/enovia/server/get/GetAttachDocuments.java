/*
 * Collects the documents attached to an object and returns them as DocumentInstance entries of a
 * single EnoviaReference. For PLM objects it follows V_Owner relationships to PLMDocConnection
 * objects and reads each linked document id with an MQL query. For other objects it follows
 * vaulted-object relationships, checks out the first generic-format file of each document and
 * attaches it Base64-encoded. A modeler session is opened on the adapter at the start of the call
 * and closed at its end.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.FcsSupport;
import matrix.db.File;
import matrix.db.FileList;
import matrix.db.Relationship;

/**
 * Returns Relationship between a PLMEntity and a document controlled in a vault
 * 
 */
public class GetAttachDocuments extends AbstractModelGet implements IGetter, IModelerGet {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		// The returned list holds only this one reference; the documents found go into its
		// instances, so no match gives a reference with an empty instance list.
		EnoviaReference res = new EnoviaReference();
		List<EnoviaObject> list = new ArrayList<EnoviaObject>();
		list.add(res);
		List<EnoviaInstance> listInstance = new ArrayList<EnoviaInstance>();
		res.instances = listInstance;
		
		// Unlike the other getters, a new session is taken from the context and set on the adapter
		// even when one is already there.
		adapter.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
		adapter.session.openSession();
		
		if(adapter.isPLMObject(id)) {
			
			BusinessObject objEnovia = new BusinessObject(id);
			objEnovia.open(adapter.getContext());
			
			for (Object bws : objEnovia.getFromRelationship (adapter.getContext())) {
				if(bws instanceof Relationship) {
					Relationship rel = (Relationship) bws;	    			
	    			// The expected target type name carries the VPLMtyp/ prefix when the adapter
	    			// asks for prefixed names.
	    			String relName = "PLMDocConnection";
	    			if(adapter.isPrefixNeeded()) {
	        			relName = "VPLMtyp/" + relName;
	        		}
	    			// Only owner relationships whose target is a document connection are kept;
	    			// every other outgoing relationship is ignored.
	    			if("VPLMrel/PLMConnection/V_Owner".equals(rel.getTypeName()) && relName.equals(rel.getTo().getTypeName())) {
						BusinessObject bo = rel.getTo();
						bo.open(adapter.getContext());
						EnoviaInstance instance = new EnoviaInstance();
						String objId = bo.getObjectId(adapter.getContext());
						// Ids containing a dot are converted from M1 form to a PLM id and reduced
						// to its physical id; other ids are used as they are.
						if(objId.contains(".")) { // adding PLMREF1 e.g. vpl:I:CP78QBTG0011W3QHMK6B:10:yp1!1616083192.0!1!M:pmf/CP78QBTG0011W3QHMK6B:A:-1:-1:COLL-1!/735826FB0000538F5FA56C72000013DE'
							objId = PLMIDAnalyser.getPhysicalID(adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[] {objId})[0]);
						}
						instance.id = objId;
						EnoviaReference ref = new EnoviaReference();
						instance.ref = ref;
						// The instance is the connection object, and the reference points to the
						// document found through its semantic relation path.
						ref.id =getDocumentId(adapter,instance.id);
						ref.type = "Document";
						instance.type ="DocumentInstance";
						listInstance.add(instance);		
						bo.close(adapter.getContext());
	    			}
				}
			}
			objEnovia.close(adapter.getContext());
		}else {
			BusinessObject objModeler = new BusinessObject(id);
			objModeler.open(adapter.getContext());
			
			for (Object bws : objModeler.getFromRelationship (adapter.getContext())) {
				if(bws instanceof Relationship) {
					Relationship rel = (Relationship) bws;
	    			// For non-PLM objects, each vaulted-object relationship becomes one instance
	    			// named after the relationship, with the target document as its reference.
	    			if(DomainConstants.RELATIONSHIP_VAULTED_OBJECTS_REV2.equals(rel.getTypeName())) {
	    				
	    				EnoviaInstance instance = new EnoviaInstance();
	    				instance.id = rel.getName();
	    				instance.type ="DocumentInstance";
	        			listInstance.add(instance);
	    				
	        			BusinessObject bo = rel.getTo();
						bo.open(adapter.getContext());
						EnoviaReference ref = new EnoviaReference();
						instance.ref = ref;
						
						String objId = bo.getObjectId(adapter.getContext());
						if(objId.contains(".")) { // adding PLMREF1 e.g. vpl:I:CP78QBTG0011W3QHMK6B:10:yp1!1616083192.0!1!M:pmf/CP78QBTG0011W3QHMK6B:A:-1:-1:COLL-1!/735826FB0000538F5FA56C72000013DE'
							objId = PLMIDAnalyser.getPhysicalID(adapter.getCoreAccess(adapter.getContext()).convertM1IDinPLMID(new String[] {objId})[0]);
						}
	        			ref.id = objId;
	        			ref.type = "Document";	
	        			// The reference name comes from the document's name attribute.
	        			ref.name= bo.getAttributeValues(adapter.getContext(), "name").getValue();	
	        			
	        			// The file is read from the related document, in the generic format; only
	        			// the first file is used.
	        			FileList files =bo.getFiles(adapter.getContext(),DomainConstants.FORMAT_GENERIC);
	        			if(files.size()>0) {
	        				File file = (File) files.get(0);
	        				ByteArrayOutputStream fos = new ByteArrayOutputStream();
	        				// A failed unlock or checkout is reported through the adapter and
	        				// leaves the reference without a file name or stream, while the loop
	        				// goes on with the next relationship.
	        				boolean success = true;
	        				try {
		        				/* unlock the document before checking out its file */
		    					CommonDocument commonDoc = new CommonDocument(ref.id);
		    					// The transaction flag returned by openObject is handed back to
		    					// closeObject after the unlock.
		    					boolean wasInTransaction = commonDoc.openObject(adapter.getContext());
								if (commonDoc.isLocked(adapter.getContext())) {
							    	commonDoc.unlock(adapter.getContext());
							    }
							    commonDoc.closeObject(adapter.getContext(), wasInTransaction);
	        					// The file content is written into the in-memory buffer rather
	        					// than to disk.
	        					FcsSupport.fcsCheckout(ref.id, adapter.getContext(), true, DomainConstants.FORMAT_GENERIC,
									file.getName(), fos);
	        				}catch(Exception e) {
	        					adapter.printException(e, "Issue in get Document FCS Error");
	        					success = false;
	        				}
		        			if(success) {
								ref.attributes.add(new EnoviaAttribute("fileName", file.getName()));
								// The whole file is held in memory and sent as one Base64 string.
								ref.stream = Base64.getEncoder().encodeToString(fos.toByteArray());	       			
	        			    }
	        			}

	    				bo.close(adapter.getContext());
	    			}
				
				}
			}
			objModeler.close(adapter.getContext());
			
		}
		
		// Closes the session opened at the start of the call.
		adapter.session.closeSession(false);
		
		return list;
	}
	
	/**
	 * Returns the physical id of the document linked to the given object through its semantic relation.
	 */
	protected String getDocumentId(BasicSwitchAdapter adapter, String objId) throws FrameworkException {
		// The placeholders are filled in order: the object id, a select of the physical id of the
		// first element of the SemanticRelation path, and | as the dump separator, so several
		// values would come back joined by |.
		String cmd = "print bus $1 select $2 dump $3;";	
		return MqlUtil.mqlCommand(adapter.getContext(),cmd,new String[]{objId,"paths[SemanticRelation].path.element[0].physicalid","|"});
	}

}
