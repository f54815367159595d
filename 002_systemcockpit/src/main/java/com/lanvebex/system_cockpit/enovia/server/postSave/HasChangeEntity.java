/*
 * Adds a hasChange flag, false until a subclass's save sets it, which callers read afterwards.
 */
package com.lanvebex.system_cockpit.enovia.server.postSave;

public class HasChangeEntity extends AbstractPostEntity {

	private boolean hasChange=false;

	public boolean isHasChange() {
		return hasChange;
	}

	public void setHasChange(boolean hasChange) {
		this.hasChange = hasChange;
	}
}
