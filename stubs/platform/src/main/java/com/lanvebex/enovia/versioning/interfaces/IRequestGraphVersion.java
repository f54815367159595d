package com.lanvebex.enovia.versioning.interfaces;

import java.util.List;

import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

/**
 * Stand-in for the host platform: a request for the version graph of one object, filled by
 * {@link IVersioningServices#getGraphs}.
 */
public interface IRequestGraphVersion {

    String getPhysicalId();

    List<ENOVersioningVersion> getGraph();
}
