/*
 * Command to expand the object given by id and type; the answer goes in model.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

public class ExpandCmd extends AbstractCmd {

	public String id = null;
	public String type = null;
	public EnoviaObject model = null;
	
	public ExpandCmd() {
	}

	public ExpandCmd(String id, String type) {
		this.id = id;
		this.type = type;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseExpandCmd(this);
	}	
	
	@Override
	public String toString() {
		return super.toString()+" "+type;
	}
	
	/**
	 * false here; ExpandLightCmd overrides it to true, and both share caseExpandCmd.
	 */
	protected boolean isLightCmd() {return false;}
}
