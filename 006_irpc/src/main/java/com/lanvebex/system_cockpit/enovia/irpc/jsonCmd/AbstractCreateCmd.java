/*
 * Base for create commands, exposing the object to create and an eval overload that passes a
 * shared list of created objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public abstract class AbstractCreateCmd extends AbstractCmd {
	public abstract EnoviaObject getEnoviaObject();
	abstract public <R> R eval(ISwitch<R> switch_, List<EnoviaCreatedObject> createdObjects);
}
