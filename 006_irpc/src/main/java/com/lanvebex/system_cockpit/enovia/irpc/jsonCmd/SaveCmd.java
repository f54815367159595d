/*
 * Command bundling lists of create, delete and modify commands into one save, handled by
 * caseSaveCmd.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import java.util.List;

public class SaveCmd extends AbstractCmd{
	/**
	 * Typed as AbstractCreateCmd so reference, instance and connection creations can share one
	 * list.
	 */
	public List<AbstractCreateCmd> createCmds = null;
	public List <DeleteCmd> deleteCmds = null;
	public List<ModifyCmd> modifyCmds = null;
	
	public SaveCmd() {
	}

	public SaveCmd(List<AbstractCreateCmd> createCmds, List<DeleteCmd> deleteCmds, List<ModifyCmd> modifyCmds) {
		this.createCmds = createCmds;
		this.deleteCmds = deleteCmds;
		this.modifyCmds = modifyCmds;
	}

	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseSaveCmd(this);
	}

	
}
