/*
 * Runs a command and returns a command as the result.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

public interface IEnoviaCommandHandler {
	public AbstractCmd execCommand(AbstractCmd cmd);
}
