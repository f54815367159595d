/*
 * Command to create the reference it holds, dispatching to caseCreateReferenceCmd with a list of
 * created objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;

import java.util.ArrayList;
import java.util.List;

public class CreateReferenceCmd extends AbstractCreateCmd{
	public EnoviaReference ref = null;
	public CreateReferenceCmd() {
	}

	public CreateReferenceCmd(EnoviaReference ref) {
		this.ref = ref;
	}
	
	@Override
	public EnoviaObject getEnoviaObject() {
		return ref;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		// Starts from an empty list of its own, so no created objects from other commands are
		// passed in.
		return switch_.caseCreateReferenceCmd(this, new ArrayList<EnoviaCreatedObject>());
	}	

	@Override
	public <R> R eval(ISwitch<R> switch_,  List<EnoviaCreatedObject> createdObjects) {
		// Hands over the caller's list as is, so one list can follow a chain of create commands.
		return switch_.caseCreateReferenceCmd(this, createdObjects);
	}
}
