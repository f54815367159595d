/*
 * Builds a display label from a Tcl result array according to the node's type; the other display
 * settings return null or false, and HTML text is passed through unchanged.
 */
package com.lanvebex.system_cockpit.fl.preview.defaultimpl;

import com.lanvebex.system_cockpit.fl.preview.PreviewIContentAccess;
import com.lanvebex.system_cockpit.fl.preview.PreviewIDisplayName;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.FLDataDefinition;

public class PreviewDisplayName implements PreviewIDisplayName 
{

	@Override
	public String getDisplayName(PreviewIContentAccess access, TclArray array, MQLType type) 
	{
		FLDataDefinition FLdef = FLDataDefinition.instance();
		
		if (array != null)
		{
			// Each lookup takes entry 1 of the named group's array, here the node's type name.
			String nodeType = array.searchGroupNamed("type").getArray(1).getString(1);
			
			// Instance types produce title, revision and instance name, such as "Pump 1 (P1)" for
			// title Pump, revision 1 and instance name P1.
			if (access.checkType(FLdef.FunctionalInstance, nodeType) || access.checkType(FLdef.LogicalInstance, nodeType))
			{
				return array.searchGroupNamed(FLdef.TO_PLMTitle).getArray(1).getString(1) + " " +
					array.searchGroupNamed(FLdef.TO_REVISION).getArray(1).getString(1) + " " +
					"(" + array.searchGroupNamed(FLdef.PLMInstanceName).getArray(1).getString(1) + ")";
				
			}
			else if (access.checkType(FLdef.FlowExpositionInstance, nodeType) || access.checkType(FLdef.SystemTypeExpositionInstance, nodeType))
			{
				return array.searchGroupNamed(FLdef.TO_PLMTitle).getArray(1).getString(1) + " " +
					   array.searchGroupNamed(FLdef.TO_REVISION).getArray(1).getString(1) + " " +
					   "(" + array.searchGroupNamed(FLdef.PLMInstanceName).getArray(1).getString(1) + ")";
			}
			else if (access.checkType(FLdef.FunctionalReference, nodeType) || 
					 access.checkType(FLdef.LogicalReference, nodeType) || 
					 access.checkType(FLdef.FlowReference, nodeType) ||
					 access.checkType(FLdef.SystemTypeReference, nodeType))
			{
				// Reference types have no instance name, so the label is only the title and
				// revision.
				return array.searchGroupNamed(FLdef.PLMTitle).getArray(1).getString(1) + " " + 
					   array.searchGroupNamed(FLdef.REVISION).getArray(1).getString(1);
			}
		}

		// Null is returned when the array is null or the type matches none of the checked types.
		return null;
	}

	@Override
	public DisplayNameMode getRelationDisplayName() 
	{
		return null;
	}

	@Override
	public DisplayNameMode getPortDisplayName() 
	{
		return null;
	}

	@Override
	public boolean getPreviewDisplayNameVisibility(boolean isBE,boolean isICM,String str) 
	{
		return false;
	}

	/**
	 * No HTML is stripped; the value is returned exactly as given.
	 */
	@Override
	public String extractTextFromHTML(String value)
	{
		return value;
	}

}
