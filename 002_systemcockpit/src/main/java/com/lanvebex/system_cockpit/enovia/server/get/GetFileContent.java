/*
 * Returns one object holding the name, the file name and the Base64 content of the first
 * generic-format file checked into the object with the given id. The list is empty when the user
 * lacks read access or the object has no such file.
 */
package com.lanvebex.system_cockpit.enovia.server.get;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import matrix.db.FcsSupport;
import matrix.db.File;
import matrix.db.FileList;

/**
 * Returns the document checked in the Vault (id is a PhysicalId)
 */
public class GetFileContent implements IGetter {

	@Override
	public List<EnoviaObject> get(String id, BasicSwitchAdapter adapter) throws Exception {
		List<EnoviaObject> list = new ArrayList<EnoviaObject>();
		EnoviaObject res = new EnoviaObject();
		res.id = id;
		DomainObject obj = new DomainObject(res.id);
		// Access is checked before opening; without read access nothing is opened or read.
		if(obj.getAccessMask(adapter.getContext()).hasReadAccess()) {
			obj.open(adapter.getContext());
			res.name= obj.getAttributeValues(adapter.getContext(), "name").getValue();		
			FileList files =obj.getFiles(adapter.getContext(),DomainConstants.FORMAT_GENERIC);
			// Only the first file is returned, even when several are checked in.
			if(files.size()>0) {
				File file = (File) files.get(0);
				res.attributes.add(new EnoviaAttribute("fileName", file.getName()));
				ByteArrayOutputStream fos = new ByteArrayOutputStream();
				FcsSupport.fcsCheckout(res.id, adapter.getContext(), false, DomainConstants.FORMAT_GENERIC,
						file.getName(), fos);
				res.stream = Base64.getEncoder().encodeToString(fos.toByteArray());
				// The object is added only when a file was read, so otherwise the caller sees an
				// empty list.
				list.add(res);
			}
			obj.close(adapter.getContext());		
		}
		return list;
	}

}
