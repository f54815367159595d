/*
 * Collects the implement links of one link type that are to be moved; the four lists are parallel,
 * so index i of each describes the same link.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedPathNode;

import java.util.ArrayList;
import java.util.List;

public class ReRouteAction {
	public ReRouteAction(String linkType) {
		this.linkType = linkType;
	}

	public String linkType;
	public List<INavBusObject> links = new ArrayList<>();
	public List<List<INavBusConnection>> sourcePaths = new ArrayList<>();
	public List<List<INavBusConnection>> targetPaths = new ArrayList<>();
	/**
	 * Old-target path node per link, used to report the old path once that link has been deleted.
	 */
	public List<ImplementedPathNode> oldTargetNodes = new ArrayList<>();
}
