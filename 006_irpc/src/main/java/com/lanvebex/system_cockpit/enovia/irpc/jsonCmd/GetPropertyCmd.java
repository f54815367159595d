/*
 * Command to read properties of the object with the given id and type, with the object found
 * stored in obj.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

public class GetPropertyCmd extends AbstractCmd {
	public String id;
	public EnoviaObject obj = null;
	public String type;
	
	public GetPropertyCmd() {
	}

	public GetPropertyCmd(String id, String type) {
		this.id = id;
		this.type = type;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseGetPropertyCmd(this);
	}	
}
