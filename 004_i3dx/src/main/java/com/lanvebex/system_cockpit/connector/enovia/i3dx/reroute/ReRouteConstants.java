/*
 * Select keys for batch relationship queries, plus relationship type names treated as instance
 * relationships.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ReRouteConstants {

	public static final String PHYSICALID = "physicalid";
	public static final String LOGICALID = "logicalid";
	public static final String TO_PHYSICALID = "to.physicalid";;
	public static final String TO_LOGICALID = "to.logicalid";;

	/**
	 * Unmodifiable, so no caller can alter the shared list.
	 */
	public static final List<String> RFLP_INSTANCE_RELATIONSHIPS = Collections
			.unmodifiableList(Arrays.asList("PLMInstance", "Specification Structure", "Sub Requirement Group", "Requirement Group Content"));

}
