/*
 * Decides whether a type is shown in the preview by checking it against two hide lists.
 */
package com.lanvebex.system_cockpit.fl.preview.defaultimpl;

import com.lanvebex.system_cockpit.fl.preview.PreviewIContentAccess;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.PreviewITypeAccess;

public class PreviewTypeAccess implements PreviewITypeAccess 
{
	
	/**
	 * These types are hidden wherever isVisible is asked about them.
	 */
	public static final String[] HIDDEN_TYPES = {"PathwaySet", "RequirementVolume", "EquipmentCenter"};
	
	/**
	 * These types are hidden only when the interaction flag is set.
	 */
	public static final String[] HIDDEN_TYPES_ROOT = {
			"Piping_Line",
			"Piping_Logical_Part",
			"Piping_Logical_Pipe",
			"HVAC_Line",
			"HVAC_Logical_Part",
			"HVAC_Logical_Duct",
			"EleLogicalBusbar",
			"EleLogicalCable",
			"EleLogicalCableGroup",
			"EleLogicalConnectorComp",
			"EleLogicalHarness",
			"EleLogicalNet",
			"EleLogicalNetGroup",
			"EleLogicalComponent",
			"EleLogicalWire"
			};
	
	@Override
	public boolean isVisible(Domain domain, String type, String actualType, boolean interaction, PreviewIContentAccess contentAccess) {

		// Domain F skips both lists, so every type is visible there.
		if (domain == Domain.F)
			return true;

		// A non-empty actual type is compared by plain equality only.
		if (actualType != null && !actualType.isEmpty())
		{
			return !isTypeInList(contentAccess, actualType, HIDDEN_TYPES, false) &&
				   !(interaction && isTypeInList(contentAccess, actualType, HIDDEN_TYPES_ROOT, false));
		}
		else
		{
			// Otherwise the declared type is checked through contentAccess.checkType, which can
			// match more than equal strings.
			return !isTypeInList(contentAccess, type, HIDDEN_TYPES, true) &&
				   !(interaction && isTypeInList(contentAccess, type, HIDDEN_TYPES_ROOT, true));
		}
	}
	
	private boolean isTypeInList(PreviewIContentAccess contentAccess, String type, String[] types, boolean useCheckType)
	{
		// With no content access, the check falls back to plain equality even when useCheckType is
		// true.
		if (useCheckType && contentAccess != null)
		{
			for (String str : types)
			{
				if (contentAccess.checkType(str, type))
					return true;
			}
		}
		else
		{
			for (String str : types)
			{
				if (type.equals(str))
					return true;
			}
		}

		return false;
	}
}
