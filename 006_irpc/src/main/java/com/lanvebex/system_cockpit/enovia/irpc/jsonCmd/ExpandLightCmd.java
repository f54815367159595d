/*
 * Expand command whose isLightCmd returns true; it inherits eval and so still dispatches to
 * caseExpandCmd.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

/**
 * 
 * Light variant of {@link ExpandCmd}
 *
 */

public class ExpandLightCmd extends ExpandCmd {
	public ExpandLightCmd() {
		super();
	}

	public ExpandLightCmd(String id, String type) {
		super(id, type);
	}

	@Override
	protected boolean isLightCmd() {
		return true;
	}
}
