/*
 * Command to expand the objects in ids under a product configuration, with the resulting
 * references stored through setResult.
 */
package com.lanvebex.system_cockpit.enovia.irpc.jsonCmd;

import com.lanvebex.system_cockpit.enovia.irpc.EnoviaReference;

import java.util.List;

public class ExpandFilteredCmd extends AbstractCmd {
	private String productConfigurationId = null;
	private List<String> ids = null;
	/**
	 * null until setResult is called, so getResult returns null before the visitor has run.
	 */
	private List<EnoviaReference> result = null;
	
	public ExpandFilteredCmd() {
	}

	/**
	 * The list is kept by reference, not copied, so later changes by the caller show through
	 * getIds.
	 */
	public ExpandFilteredCmd(List<String> ids, String productConfigurationId) {
		this.ids = ids;
		this.productConfigurationId = productConfigurationId;
	}


	public List<EnoviaReference> getResult() {
		return result;
	}

	public void setResult(List<EnoviaReference> result) {
		this.result = result;
	}

	public String getProductConfigurationId() {
		return productConfigurationId;
	}

	public List<String> getIds() {
		return ids;
	}

	@Override
	public <R> R eval(ISwitch<R> switch_) {
		return switch_.caseExpandFilteredCmd(this);
	}	
	
}
