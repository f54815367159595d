/*
 * Command asking to duplicate the objects named by ids under newNames; the copies are gathered in
 * results.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.ArrayList;
import java.util.List;

public class DuplicateCmd extends AbstractCmd {
	public List<String> ids = null;
	public List<String> newNames;
	/**
	 * Starts as an empty list, unlike ids, which stays null under the no-argument constructor.
	 */
	public List<EnoviaObject> results = new ArrayList<EnoviaObject>();
	
	public DuplicateCmd() {
	}

	public DuplicateCmd(List<String> ids, List<String> newNames) {
		this.ids = ids;
		this.newNames = newNames;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseDuplicateCmd(this);
	}	
}
