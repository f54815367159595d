/*
 * Command to create the connection it holds. Through either eval it reaches
 * caseCreateConnectionCmd together with a list of created objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaConnection;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;
import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.ArrayList;
import java.util.List;

public class CreateConnectionCmd extends AbstractCreateCmd{
	
	public CreateConnectionCmd() {
		super();
	}

	public CreateConnectionCmd(EnoviaConnection connection) {
		super();
		this.connection = connection;
	}

	public EnoviaConnection connection;
	
	@Override
	public EnoviaObject getEnoviaObject() {
		return connection;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		// Called alone, the command gets a fresh empty list, so nothing recorded by earlier
		// commands is visible to the visitor.
		return switch_.caseCreateConnectionCmd(this, new ArrayList<EnoviaCreatedObject>());
	}	
	
	@Override
	public <R> R eval(ISwitch<R> switch_, List<EnoviaCreatedObject> createdObjects) {
		// The caller's list is passed on unchanged, so the visitor works on the same list instance
		// as every other command given it.
		return switch_.caseCreateConnectionCmd(this, createdObjects);
	}


}
