/*
 * Holds an ordered list of mask attributes plus an optional type name, and finds attributes by
 * their name field.
 */
package com.lanvebex.system_cockpit.accessor.enovia.mask;

import java.util.ArrayList;

public class Mask extends ArrayList<MaskAttribute> {
	private static final long serialVersionUID = 1L;


	public Mask() {
	}
	
	public Mask(String name) {
	    this.typename = name;
	}

	public boolean contains (String name) {
		return indexOf(name) >= 0;
	}

	/**
	 * Scans in order and returns the index of the first attribute whose name equals the argument,
	 * or -1 when none matches or the argument is null.
	 */
	public int indexOf(String name) {
		if (name != null) {
			int length = size();
			for (int i = 0; i < length; i++) {
				if (name.equals(get(i).name)) {
					return i;
				}
			}
		}
		return -1;
	}
    @Override
    public Mask clone() {
        // ArrayList.clone is shallow, so the copy shares the same MaskAttribute objects.
        Mask copy = (Mask)super.clone();
        copy.typename = typename;
        return copy;
    }
    
    public String typename = null;
}
