/*
 * Command to delete the object it holds; eval dispatches it to caseDeleteCmd of the visitor.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

public class DeleteCmd extends AbstractCmd {
	public EnoviaObject enoviaObject = null;
	
	public DeleteCmd() {
	}

	public DeleteCmd(EnoviaObject enoviaObject) {
		this.enoviaObject = enoviaObject;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseDeleteCmd(this);
	}	
}
