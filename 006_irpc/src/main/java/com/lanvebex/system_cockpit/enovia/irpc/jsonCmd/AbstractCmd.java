/*
 * Base of every command, holding a status code (0 ok, 1 warning, 2 error) with error text and
 * dispatching itself to an ISwitch through eval.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

public abstract class AbstractCmd {
	public static final int MESSAGE_OK = 0;
	public static final int MESSAGE_WARNING = 1;
	public static final int MESSAGE_ERROR = 2;

	public int statusMessage = MESSAGE_OK;
	public String errorMessage = "";

	abstract public <R> R eval(ISwitch<R> switch_);
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
