/*
 * Describes one attribute: its name, default value, allowed values and required, authorized-values
 * and writable flags. The copy constructor lets each mask give a shared definition its own
 * writable flag.
 */
package com.lanvebex.system_cockpit.accessor.enovia.mask;

import java.util.Arrays;

public class MaskAttribute {
	public MaskAttribute (String name) {
		this.name = name;
		defaultValue = null;
		values = null;
		areAuthorizedValues = false;
		required = false;
		writable = false;
	}
	
	public MaskAttribute (MaskAttribute other) {
		name = other.name;
		defaultValue = other.defaultValue;
		// The values array is copied, so edits to one copy's array don't reach the other; null
		// stays null.
		values = other.values != null
		       ? Arrays.copyOf(other.values, other.values.length)
		       : null
		       ;
		areAuthorizedValues = other.areAuthorizedValues;
		required = other.required;
		writable = other.writable;
	}
	
	public MaskAttribute () {
	}
	
	public String toString() {
		return name;
	}
	
	public String name;
	public String defaultValue;
	public String[] values;
	public boolean areAuthorizedValues;
	public boolean required;
	public boolean writable;
}
