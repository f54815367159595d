package com.lanvebex.system_cockpit.enovia.server.modification;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaAttribute;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.lanvebex.system_cockpit.enovia.server.ICBPModify;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * Folder management. Folder Modifier modifies the instances of folder 
 * (references) associated with a particular folder.
 */
public class FolderModifier implements ICBPModify {


	/**
	 * Adds missing items to a folder and sets its attributes, all inside one transaction.
	 */
	@Override
	public void modify(BasicSwitchAdapter adapter, EnoviaObject object) throws Exception {

		//IRPC Enovia List - List of attributes, List of instances
		if (object instanceof EnoviaReference) {
			try {
				ContextUtil.startTransaction(adapter.getContext(), true);
				EnoviaReference enofolder = (EnoviaReference) object;
				WorkspaceVault workspace = (WorkspaceVault) DomainObject.newInstance(adapter.getContext(), DomainConstants.TYPE_WORKSPACE_VAULT);
				// set workspace id
				workspace.setId(enofolder.id);
				// open workspace
				workspace.open(adapter.getContext());
				// Items are linked through the Vaulted Objects relationship.
				workspace.setContentRelationshipType(DomainConstants.RELATIONSHIP_VAULTED_OBJECTS_REV2);
				// Commit the new instances into the folder if the list of instances is not null.
				List<EnoviaAttribute> attributes = object.attributes;
				List<EnoviaInstance> items = enofolder.instances;

				// A null instance list leaves the folder contents unchanged; it is not read as
				// "empty the folder".
				if (items != null) {
					StringList selectables = new StringList();
					selectables.add("physicalid");
					MapList receivedMap = workspace.getItems(adapter.getContext(), selectables, null, null, null);
					// items to vault: received reference minus referenced items
					List<Object> alreadyVaulted = new ArrayList<>();
					// Collects the physical ids already in the folder so they are not added twice.
					for (Iterator iterator = receivedMap.iterator(); iterator.hasNext();) {
						Map map = (Map) iterator.next();
						alreadyVaulted.add(map.get("physicalid"));
					}

					List<String> vaults = new ArrayList<>();
					for(EnoviaInstance vault : items) {
						vaults.add(vault.ref.id);
					}     
					// Remove the ID existing in the folder of the user in PLMCore
					vaults.removeAll(alreadyVaulted);

					// addItems is skipped when nothing is new.
					if (!vaults.isEmpty()) {
						String[] tovault = vaults.toArray(new String[0]);
						workspace.addItems(adapter.getContext(), tovault);
					}
				}
				// Process attributes
				if (!attributes.isEmpty()) {
					for (EnoviaAttribute attribute : attributes) {
						workspace.setAttributeValue(adapter.getContext(),  
								attribute.attributeName, attribute.attributeValue);
					}
				}

				workspace.close(adapter.getContext());
				ContextUtil.commitTransaction(adapter.getContext());
			}
			catch(Exception ex) {
				// Any failure rolls back both the item and the attribute changes, then rethrows.
				ContextUtil.abortTransaction(adapter.getContext());
				throw ex;
			}
		}
	}
}
