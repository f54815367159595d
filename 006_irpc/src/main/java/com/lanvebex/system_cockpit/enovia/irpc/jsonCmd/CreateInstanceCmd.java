/*
 * Command to create the instance it holds, dispatching to caseCreateInstanceCmd with a list of
 * created objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaInstance;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.ArrayList;
import java.util.List;

public class CreateInstanceCmd extends AbstractCreateCmd{
	
	/**
	 * Stays null when the no-argument constructor is used, and getEnoviaObject then returns null.
	 */
	public EnoviaInstance instance = null;
	
	public CreateInstanceCmd() {
	}

	public CreateInstanceCmd(EnoviaInstance instance) {
		this.instance = instance;
	}

	@Override
	public EnoviaObject getEnoviaObject() {
		return instance;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		// A new empty list is built for each standalone call, so separate calls never share
		// created objects.
		return switch_.caseCreateInstanceCmd(this, new ArrayList<EnoviaCreatedObject>());
	}	
	
	@Override
	public <R> R eval(ISwitch<R> switch_, List<EnoviaCreatedObject> createdObjects) {
		// Threads the caller's list through, letting several create commands share one list.
		return switch_.caseCreateInstanceCmd(this, createdObjects);
	}	
}
