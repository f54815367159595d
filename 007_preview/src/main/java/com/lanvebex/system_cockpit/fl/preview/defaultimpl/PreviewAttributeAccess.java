/*
 * Supplies fixed attribute selector lists for business objects and connections; each call builds a
 * new array, and the connection list has no revision.
 */
package com.lanvebex.system_cockpit.fl.preview.defaultimpl;

import com.lanvebex.system_cockpit.fl.preview.PreviewIAttributeAccess;

public class PreviewAttributeAccess implements PreviewIAttributeAccess 
{

	@Override
	public String[] getBusStandardAttributes() 
	{
		return new String[] {"type", "name", "revision", "id", "physicalid", "attribute[Title]", "interface"};
	}
		
	@Override
	public String[] getConnectionStandardAttributes()
	{
		return new String[] {"type", "name", "id", "physicalid", "attribute[Title]", "interface"};
	}
}
