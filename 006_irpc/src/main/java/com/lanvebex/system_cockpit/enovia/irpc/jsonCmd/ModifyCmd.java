/*
 * Command to modify the object it holds; eval dispatches it to caseModifyCmd.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

public class ModifyCmd extends AbstractCmd{
	public EnoviaObject enoviaObject = null;
	public ModifyCmd() {
	}
	public ModifyCmd(EnoviaObject enoviaObject) {
		super();
		this.enoviaObject = enoviaObject;
	}
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseModifyCmd(this);
	}		
}
