/*
 * Groups several commands in cmds; eval hands the whole group to one visitor case.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import java.util.ArrayList;
import java.util.List;

public class CompositeCmd extends AbstractCmd {
	public List<AbstractCmd> cmds = new ArrayList<>();

	@Override
	public String toString() {
		String result = "Composite cmd : ";
		for (AbstractCmd cmd: cmds)  {
			result += cmd.toString()+" ";
		}
		// trim removes the trailing space, so an empty group prints "Composite cmd :".
		return result.trim();
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseCompositeCmd(this);
	}
}
