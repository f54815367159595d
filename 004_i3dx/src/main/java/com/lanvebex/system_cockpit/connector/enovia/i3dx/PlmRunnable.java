/*
 * Callback contract: run receives a PlmHelper and may throw any exception, database errors
 * included.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

import com.lanvebex.platform.model.CommonWebException;

import matrix.util.MatrixException;

public interface PlmRunnable {
	public void run(PlmHelper helper) throws CommonWebException, MatrixException, Exception;
}
