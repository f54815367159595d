/*
 * Re-points an existing connection through a single MQL command when saved.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.server.BasicSwitchAdapter;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.List;

public class ReplaceByEntity extends AbstractPostEntity {
	private String referenceId;
	private String modifyId;

	/**
	 * The constructor takes the connection to modify first and the target second, the reverse of
	 * the field order.
	 */
	public ReplaceByEntity(String modify, String ref) {
		this.modifyId = modify;
		this.referenceId = ref;
	}

	@Override
	protected void save(BasicSwitchAdapter adapter, List<EnoviaCreatedObject> createdObjects) throws Exception {
		// The ids are bound to $1 and $2 rather than concatenated into the command; createdObjects
		// is not used.
		MqlUtil.mqlCommand(adapter.getContext(), "modify connection $1 to $2", new String[] { modifyId, referenceId });
	}

}
