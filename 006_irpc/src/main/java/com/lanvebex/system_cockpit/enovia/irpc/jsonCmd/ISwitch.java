/*
 * Visitor with one case per command type, each command choosing its case in eval, and R the result
 * type shared by all cases. The three create cases also take the list of created objects that
 * create commands thread between calls.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaCreatedObject;

import java.util.List;

// R : return type
public interface ISwitch<R> {
	R caseExpandCmd(ExpandCmd cmd);
	R caseSearchCmd(SearchCmd cmd);
	R caseSaveCmd(SaveCmd cmd);
	R caseGetCmd(GetCmd cmd);
	/**
	 * The list is either fresh from the one-argument eval or the one the caller passed in.
	 */
	R caseCreateReferenceCmd(CreateReferenceCmd cmd, List<EnoviaCreatedObject> createdObjects);
	R caseCreateInstanceCmd(CreateInstanceCmd cmd, List<EnoviaCreatedObject> createdObjects);
	R caseCreateConnectionCmd(CreateConnectionCmd cmd, List<EnoviaCreatedObject> createdObjects);
	R caseDeleteCmd(DeleteCmd deleteCmd);
	R caseModifyCmd(ModifyCmd modifyCmd);
	R caseGetPropertyCmd(GetPropertyCmd cmd);
	R caseDuplicateCmd(DuplicateCmd cmd);
	R caseCompositeCmd(CompositeCmd compositeCmd);
	R caseGetFacetCmd(GetFacetCmd cmd);
	R caseExpandFilteredCmd(ExpandFilteredCmd cmd);
	R caseGetExtensionAttributesCmd(GetExtensionAttributesCmd getExtensionAttributesCmd);
	R caseGetImplementCmd(GetImplementCmd cmd);
	

	void clear();

}
