/*
 * Finds the next major revision of an object and returns it, populated by the translator. The
 * current major revision is located in the policy's major sequence, and the policy builds the
 * revision one step further. An MQL print of type, name and that revision then gives its physical
 * id. A missing place in the sequence or a missing next object raises an exception, and the object
 * and any adapter session are closed in the finally block.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Policy;

public class GetNextVersion implements IGetter {

	@Override
	public List<EnoviaObject> get(String id,BasicSwitchAdapter adapter) throws Exception {
		DomainObject domBus = null;
		List<EnoviaObject> list = new ArrayList<EnoviaObject>();
		try{
			domBus= new DomainObject(id);
			domBus.open(adapter.getContext());
			Policy pLifeCycle= domBus.getPolicy(adapter.getContext());		
			String command = "print policy $1 select $2 dump ;";		
			// The major sequence is printed comma-separated, for example A,B,C.
			String strSequence =MqlUtil.mqlCommand(adapter.getContext(),command,new String[]{pLifeCycle.getName(),"majorsequence"});
			String[] tempList = strSequence.split(",");		
			String strRevision=domBus.getRevision();
			// The revision must contain the policy delimiter, and the part before it is the major
			// revision; for example, B.1 with delimiter . gives B.
			int nIndex=strRevision.indexOf(pLifeCycle.delimiter(adapter.getContext()));
			String strCurMajorRev=strRevision.substring(0,nIndex);

			int currentRevIndex=0;
			// A linear search: with sequence A,B,C and major revision B, the loop stops at index
			// 1.
			for (; currentRevIndex < tempList.length; currentRevIndex++) {
				if(tempList[currentRevIndex].equals(strCurMajorRev)){
					break;
				}
			}
			if (currentRevIndex >= tempList.length) {
				throw new Exception("Cannot find Next version for the object named " + domBus.getName());
			} else {
				// Asks for the revision at the next index with minor index 0; in the example that
				// is index 2.
				String nextVersionId = MqlUtil.mqlCommand(adapter.getContext(), "print bus $1 $2 $3 select $4 dump ;", new String[] { domBus.getTypeName(),
						domBus.getName(),pLifeCycle.getRevisionString(adapter.getContext(), currentRevIndex + 1, 0),"physicalid"});
				// Empty output means no object exists with that revision.
				if(nextVersionId!=null && !"".equals(nextVersionId)) {
					EnoviaObject eo = new EnoviaObject();		
					eo.id = nextVersionId;
					adapter.getTranslator().populateEnoviaObject(eo, adapter.session, adapter);
					list.add(eo);
				}else {
					throw new Exception("Cannot find Next version for the object named " + domBus.getName());
				}
			}

		} finally {
			if (domBus != null) {
				domBus.closeObject(adapter.getContext(), true);
			}
			// Any session on the adapter is closed, including one set before this call.
			if(adapter.session!=null) {
				adapter.session.closeSession(true);
			}
		}
		
		return list;
	}

}
