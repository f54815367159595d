/*
 * Report entry for one moved link: its type and its source, old target and new target paths as
 * physical id lists, the old path empty when the old link remained.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import java.util.List;

public class ReRoutedLink {

	public ReRoutedLink(String linkType, List<String> sourcePath, List<String> oldTargetPath, List<String> newTargetPath) {
		this.linkType = linkType;
		this.sourcePath = sourcePath;
		this.oldTargetPath = oldTargetPath;
		this.newTargetPath = newTargetPath;
	}

	public String linkType;
	public List<String> sourcePath;
	public List<String> oldTargetPath;
	public List<String> newTargetPath;
}
