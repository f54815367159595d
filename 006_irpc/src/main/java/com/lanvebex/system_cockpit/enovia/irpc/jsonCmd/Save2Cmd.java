/*
 * Save command carrying the objects themselves in three lists rather than command lists; it
 * inherits eval and so still dispatches to caseSaveCmd.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public class Save2Cmd extends SaveCmd {

	public List<EnoviaObject> createEnoviaObjects = null;
	public List<EnoviaObject> deleteEnoviaObjects = null;
	public List<EnoviaObject> modifyEnoviaObjects = null;

	public Save2Cmd() {
	}

	public Save2Cmd(List<EnoviaObject> createEnoviaObjects, List<EnoviaObject> deleteEnoviaObjects,
			List<EnoviaObject> modifyEnoviaObjects) {
		// The parent's no-argument constructor leaves createCmds, deleteCmds and modifyCmds null
		// for this class.
		super();
		this.createEnoviaObjects = createEnoviaObjects;
		this.deleteEnoviaObjects = deleteEnoviaObjects;
		this.modifyEnoviaObjects = modifyEnoviaObjects;
	}

}
