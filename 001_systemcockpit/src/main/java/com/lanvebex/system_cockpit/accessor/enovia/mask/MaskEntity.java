package com.lanvebex.system_cockpit.accessor.enovia.mask;

import java.util.HashMap;
import java.util.Map;

public class MaskEntity {
	/**
	 * The inherits flag is stored as given; masks starts empty and is filled by the parser.
	 */
	public MaskEntity(String name, boolean inherits) {
		this.name = name;
		this.inherits = inherits;
		this.masks = new HashMap<String, Mask>();
	}

	/**
	 * Leaves masks null, so callers must set it before use.
	 */
	public MaskEntity() {
	}

	public String name;
	public boolean inherits;
	public Map<String, Mask> masks;
}
