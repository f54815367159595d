/*
 * Result of a reroute run: the moved links and whether the old scope link was removed.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import java.util.ArrayList;
import java.util.List;

public class ReRouteStatus {
	public boolean scopeLinkRemoved = false;
	public List<ReRoutedLink> reroutedLinks = new ArrayList<>();
}
