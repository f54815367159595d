/*
 * Returns the PNG streams stored with the picture representations of a reference, one EnoviaObject
 * per picture that holds only its Base64 stream. The adapter's session is reused, or taken from
 * the context when none is set. Either way it is opened for the call and closed in the finally
 * block.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.data.PLMxDBRefEntity;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/*
 *    Returns the PNG picture streams of the representations of a PLM reference
 */
public class GetImage extends AbstractModelGet implements IGetter, IModelerGet {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		List<EnoviaObject> list = new ArrayList<EnoviaObject>();
		
		if(adapter.session==null) {
			adapter.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
		}	
		// The session is opened even when it was already set on the adapter, and it is closed at
		// the end in every case.
		adapter.session.openSession();
		
		try {
			PLMxEntityDef obj =  adapter.getPLMxEntityDef(id);
			// Entities of any other kind give an empty list.
			if(obj instanceof PLMxDBRefEntity) {
				PLMxReferenceEntity ref = (PLMxReferenceEntity) obj;
				PLMxRepInstanceEntity[] repTable = ref.getRepInstances();
			
				// When the reference has no representation instances loaded, they are fetched
				// through core access as the children instances of the reference.
				if (repTable == null) {
					repTable = adapter.getCoreAccess(adapter.getContext()).
					getChildrenInstances(ref, true).getRepInstances();
				}
			
				if (repTable != null) {

					for (PLMxRepInstanceEntity aRep : repTable) {
						String repPLMId = aRep.getRepPLMIdentifier();	
						// The type name is taken from the representation's PLM id, and only types
						// whose name contains Picture are read.
						String type = PLMIDAnalyser.getTypeName(repPLMId);
				
						/*
						 * Only picture representations are read
						 */
					
						if(type.contains("Picture")) {				
							// A null stream means no png is stored for that representation, which
							// is then skipped.
							PLMxStreamStorage ps = adapter.session.getVPLMAccess().getAssociatedStream(repPLMId, "png");
							if(ps!=null) {
								ps.open( "r");
								ByteArrayOutputStream fos = new ByteArrayOutputStream();
								ps.readStream(fos, 0);	    
							    // The result carries no id or name, so callers get only the
							    // images, in representation order.
							    EnoviaObject res = new EnoviaObject();						   
								res.stream = Base64.getEncoder().encodeToString(fos.toByteArray());		 
								list.add(res);
								fos.close();
							}		
						}
					}
				}	
			}
		} finally {
			// Closed also when a call above throws.
			adapter.session.closeSession(true);
		}
		return list;
		
	}}
