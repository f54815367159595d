package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

/**
 * Returns all versions of a given object.
 */
public class GetAllVersions extends AbstractModelGet implements IGetter, IModelerGet {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		List<EnoviaObject> res = new ArrayList<EnoviaObject>();		
		// A session is fetched from the context only when none is set yet; an existing session is
		// kept and passed to the translator.
		if(adapter.session==null) {
			adapter.session=PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(adapter.getContext());
		}			
		BusinessObject objAll = new BusinessObject(id);
		objAll.open(adapter.getContext());
		StringList sl = new StringList("majorids");
		BusinessObjectWithSelect bows =objAll.select(adapter.getContext(),sl);
		// Each value of "majorids" yields one object, so the result holds one entry per major id
		// returned by the select.
		StringList selectedAll =bows.getSelectDataList("majorids");
		for (Iterator iterator = selectedAll.iterator(); iterator.hasNext();) {
			String curId = (String) iterator.next();
			EnoviaObject eo = new EnoviaObject();
			eo.setId(curId);
			adapter.getTranslator().populateEnoviaObject(eo, adapter.session, adapter);
			res.add(eo);
		}
		// Not reached if opening, selecting or populating throws, so the object is then left open.
		objAll.close(adapter.getContext());
		return res;
	}
}
