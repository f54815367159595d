/*
 * Command asking which extension attributes the listed types have; answers build up through
 * addExtensionAttribute and are read through getResults.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import java.util.ArrayList;
import java.util.List;

public class GetExtensionAttributesCmd extends AbstractCmd {
	protected List<String> types = null;
	protected List<String> extensionAttributes = new ArrayList<String>();
	
	public GetExtensionAttributesCmd() {
	}

	public GetExtensionAttributesCmd(List<String> types) {
		this.types = types;
	}
	
	public List<String> getTypes() {
		return types;
	}

	public void addExtensionAttribute(String prefix, String name, String default_value) {
		// Parts are joined with ";", so prefix "p", name "n" and default "d" give "p;n;d".
		String complete_name = prefix + ";" + name + ";" + default_value;
		// Skips an entry already present, so results hold each joined string at most once.
		if( !extensionAttributes.contains(complete_name) )
			extensionAttributes.add(complete_name);
	}

	public List<String> getResults() {
		return extensionAttributes;
	}

	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseGetExtensionAttributesCmd(this);
	}	
}
