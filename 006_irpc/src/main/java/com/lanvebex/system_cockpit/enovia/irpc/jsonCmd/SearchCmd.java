/*
 * Command to search by type and name pattern or by an example object, with matches placed in
 * searchResults.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public class SearchCmd extends AbstractCmd {
	
	public String type = null;
	public String namePattern = null;
	/**
	 * null until filled, so reading it before the search has run gives null, not an empty list.
	 */
	public List<EnoviaObject> searchResults = null;
	public EnoviaObject enoviaObject;

	public SearchCmd() {
	}
	
	public SearchCmd(EnoviaObject enoviaObject) {
		super();
		this.enoviaObject = enoviaObject;
	}
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseSearchCmd(this);
	}
}
