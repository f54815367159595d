/*
 * Finds, for each requested physical id, the ids before it (ancestors) or after it (descendants)
 * in its version history. Both lookup methods build one version-graph request per id, fill all of
 * them with a single getGraphs call, and seed the result map with an empty set per input id before
 * reading the primary and secondary ancestor lists. The descendant lookup hands each ancestor list
 * to findDescendants, which writes into the shared result map.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestGraphVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Utility class for generating a somewhat graph-based version of Request Graph Version from ENO.
 */
public class VersioningUtil {

	//--------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------

	IVersioningServices versioning = VersioningFactory.getVersioningServices();
	
	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------
	
	public VersioningUtil() throws ENOVersioningException {
	}

	//--------------------------------------------------------------------------
	// Accessors
	//--------------------------------------------------------------------------
	
	protected Map<String, Set<String>> getAncestorVersions( final Context context, final Set<String> pids) throws MatrixException, ENOVersioningException {
		// Keys are the input ids; because the input is a Set, no two keys collide, so toMap cannot
		// throw on duplicates.
		Map<String, IRequestGraphVersion> graphs = 
				pids.stream().collect(Collectors.toMap(Function.identity(),versioning::newRequestGraphVersion));
		ENOVersioningOptions options = new ENOVersioningOptions();
		// The request objects are read only after this batch call, so it must run before the loops
		// below.
		versioning.getGraphs(context, options, graphs);

		HashMap<String, Set<String>> results = new HashMap<>();
		// Seeding every input id with an empty set means an id with no versions still appears in
		// the result, and later get calls on input ids return a set.
		for( String id : pids) {
			HashSet<String> affectedIds = new HashSet<String>();
			results.put( id, affectedIds);
		}

		for(IRequestGraphVersion graph : graphs.values()) {
			String parentPid = graph.getPhysicalId();
			// Only the entry whose physical id matches the requested id is used as the source of
			// ancestors.
			ENOVersioningVersion source = graph.getGraph().stream()
					.filter( x -> x.getPhysicalId().equals(parentPid))
					.findFirst().orElse(null);
			Set<String> affectedIds = results.get(parentPid);

			// Ancestors from both lists go into one set, so an id on both lists is stored once; a
			// null list is skipped.
			List<ENOVersioningAncestor> primary = source.getPrimaryVersionGraph();
			if ( primary != null) {
				primary.stream().forEach(x -> affectedIds.add(x.getAncestorPhyId()));
			}
			List<ENOVersioningAncestor> secondary = source.getSecondaryVersionGraph();
			if ( secondary != null) {
				secondary.stream().forEach(x -> affectedIds.add(x.getAncestorPhyId()));
			}
		}

		return results;
	}

	public Map<String, Set<String>> getDescendantVersions( final Context context, final Set<String> pids) throws MatrixException, ENOVersioningException {
		Map<String, IRequestGraphVersion> graphs = 
				pids.stream().collect(Collectors.toMap(Function.identity(),versioning::newRequestGraphVersion));
		ENOVersioningOptions options = new ENOVersioningOptions();
		versioning.getGraphs(context, options, graphs);

		HashMap<String, Set<String>> results = new HashMap<>();
		for( String id : pids) {
			HashSet<String> affectedIds = new HashSet<String>();
			results.put( id, affectedIds);
		}

		// Identify the related IDs in the versions and associate with current entry. If any
		// of these affect a running graph in the input ids, then store the one we are looking at.
		for(IRequestGraphVersion graph : graphs.values()) {
			// Every entry of every graph is scanned, since any of them may list an input id as an
			// ancestor.
			for(ENOVersioningVersion target : graph.getGraph()) {
				List<ENOVersioningAncestor> primary = target.getPrimaryVersionGraph();
				findDescendants(pids, results, target, primary);
				List<ENOVersioningAncestor> secondary = target.getSecondaryVersionGraph();
				findDescendants(pids, results, target, secondary);
			}
		}

		return results;
	}

	protected void findDescendants( final Set<String> pids, Map<String,Set<String>> results, ENOVersioningVersion target, List<ENOVersioningAncestor> versionGraph) {
		if( versionGraph == null) return;
		// Example: for target T with ancestors [B, C, A] and A an input id, index 2 adds T to A's
		// set, then C and B. If B is also an input id, index 0 adds T to B's set as well.
		for(int ii = 0; ii <versionGraph.size(); ii++) {			
			String ancestorPid = versionGraph.get(ii).getAncestorPhyId();
			if( pids.contains(ancestorPid)) {
				Set<String> springingDescendants = results.get(ancestorPid);
				springingDescendants.add(target.getPhysicalId());
				// Entries before the matched ancestor in the graph are also its descendants
				for( int jj = ii - 1; jj >= 0; jj--) {
					String descendentPid = versionGraph.get(jj).getAncestorPhyId();
					springingDescendants.add(descendentPid);
				}
			}
		}
	}
}
