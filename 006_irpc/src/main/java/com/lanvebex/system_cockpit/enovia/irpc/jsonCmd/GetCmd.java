/*
 * Command fetching objects by id for the given commandProperty; the objects found go in objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public class GetCmd extends AbstractCmd {
	public List<EnoviaObject> objects = null;
	public String id = null;
	public String commandProperty = null;
	
	public GetCmd() {
	}

	public GetCmd(String id, String commandProperty) {
		this.id = id;
		this.commandProperty = commandProperty;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseGetCmd(this);
	}	
	
	@Override
	public String toString() {
		// Shows commandProperty instead of the plain class name, giving "GetCmd null" when it is
		// unset.
		return "GetCmd "+commandProperty;
	}
}
