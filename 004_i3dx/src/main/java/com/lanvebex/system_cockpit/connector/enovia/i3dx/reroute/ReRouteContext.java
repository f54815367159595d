/*
 * Carries the state of one reroute run between the ReRouteHelper steps: the three reference ids,
 * the implemented-reference map, the old and new path trees, the source path per link, the
 * computed mappings and actions, and the link counters. computeReRouteActions fills it, and
 * executeReRouteActions and removeOldRefLink then read and update it, so one instance serves one
 * sequence of these calls.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedPathNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedRootNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.InstRefCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReRouteContext {
	public InstRefCache cache = new InstRefCache();
	public String sourceRefId;
	public String oldTargetRefId;
	public String currentTargetRefId;

	/**
	 * Empty until computeReRouteActions replaces it with the source's scope links keyed by
	 * implemented reference physical id.
	 */
	public Map<String, INavBusObject> implementedReferences = Collections.emptyMap();
	public Map<INavBusObject, List<INavBusConnection>> sourcePaths;
	/**
	 * Occurrence links found on the old target; removeOldRefLink compares it with
	 * movedOccOccLinkCount.
	 */
	public int oldOccLinkCount;
	public ImplementedRootNode implementedRootNode;
	public ImplementedRootNode newImplementedRootNode;
	public int occOccLinkCount;
	public Map<String, ReRouteAction> reRouteActions;
	public Map<ImplementedPathNode, ImplementedPathMapping> mappings;
	/**
	 * Incremented only when an old link is deleted after its replacement was created.
	 */
	public int movedOccOccLinkCount;

	public ReRouteContext(String sourceRefId, String oldTargetRefId, String currentTargetRefId) {
		sourcePaths = new HashMap<>();
		oldOccLinkCount = 0;
		implementedRootNode = new ImplementedRootNode();
		newImplementedRootNode = new ImplementedRootNode();
		occOccLinkCount = 0;
		reRouteActions = new HashMap<>();
		mappings = new HashMap<>();
		movedOccOccLinkCount = 0;
		this.sourceRefId = sourceRefId;
		this.oldTargetRefId = oldTargetRefId;
		this.currentTargetRefId = currentTargetRefId;
	}
}
