/*
 * Command to fetch one facet of an object, chosen by id, facetKey, format and streamIndex; found
 * objects go in objects.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaObject;

import java.util.List;

public class GetFacetCmd extends AbstractCmd {
	public String id;
	public String facetKey;
	public String format;
	public int streamIndex;
	public List<EnoviaObject> objects = null;
	
	public GetFacetCmd() {
	}

	/**
	 * streamIndex is set to 0 here, the same value the no-argument constructor leaves by default.
	 */
	public GetFacetCmd(String id, String facetKey, String format) {
		this.id = id;
		this.facetKey = facetKey;
		this.format = format;
		this.streamIndex = 0;
	}
	
	public GetFacetCmd(String id, String facetKey, String format, int streamIndex) {
		this.id = id;
		this.facetKey = facetKey;
		this.format = format;
		this.streamIndex = streamIndex;
	}
	
	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseGetFacetCmd(this);
	}	
}
