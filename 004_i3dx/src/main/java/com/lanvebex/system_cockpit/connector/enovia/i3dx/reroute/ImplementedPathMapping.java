/*
 * Pairs an old-target path node with its candidate equivalents under the new target, keeping only
 * how many there are and one candidate.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedPathNode;

import java.util.Set;

public class ImplementedPathMapping {

	public final ImplementedPathNode original;
	public final int count;
	public final ImplementedPathNode firstMatch;

	public ImplementedPathMapping(ImplementedPathNode original, Set<ImplementedPathNode> equivalents) {
		this.count = equivalents.size();
		this.original = original;
		// Null when the set is empty; with several candidates it is whichever the set's iterator
		// yields first.
		this.firstMatch = count == 0 ? null : equivalents.iterator().next();
	}

}
