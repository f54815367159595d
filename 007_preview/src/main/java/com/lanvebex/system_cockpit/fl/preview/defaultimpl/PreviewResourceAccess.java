/*
 * Maps a node's type to a small icon path, using exact string equality against the functional and
 * logical reference and instance type names.
 */
package com.lanvebex.system_cockpit.fl.preview.defaultimpl;

import com.lanvebex.system_cockpit.fl.preview.PreviewIResourceAccess;
import com.lanvebex.system_cockpit.fl.preview.model.Node;
import com.lanvebex.system_cockpit.fl.preview.utils.FLDataDefinition;

public class PreviewResourceAccess implements PreviewIResourceAccess 
{
	/**
	 * Icon file names are appended to this path.
	 */
	private static final String FL_ICONS_PATH = "/snresources/images/icons/small/";
	
	@Override
	public String getIcon(Node node) 
	{
		if (node.getType().equals(FLDataDefinition.instance().FunctionalReference) || node.getType().equals(FLDataDefinition.instance().FunctionalInstance))
		{
			return FL_ICONS_PATH + "I_VPMNavFunction.png";
		}
		else
		{
			if (node.getType().equals(FLDataDefinition.instance().LogicalReference) || node.getType().equals(FLDataDefinition.instance().LogicalInstance))
				return FL_ICONS_PATH + "I_VPMNavLogical.png";
		}
		
		// Every other type has no icon.
		return null;
	}

}
