/*
 * Gives BaseEnoviaContextClient a Matrix Context and ServletContext that are fixed at
 * construction. The getters return them unchanged, and update ignores its arguments.
 */
package com.lanvebex.system_cockpit.server.servlet;

import com.lanvebex.system_cockpit.connector.enovia.common.BaseEnoviaContextClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaClient;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

/**
 * Client over an existing Matrix Context.
 */
public class EnoviaAccessorClient extends BaseEnoviaContextClient implements EnoviaClient {

	protected ServletContext servletContext;
	protected Context context;

	/**
	 * Only the request's servlet context is kept, so the request itself is not retained after
	 * construction.
	 */
	protected EnoviaAccessorClient(Context context, HttpServletRequest request) {
		servletContext = request.getServletContext();
		this.context = context;
	}

	@Override
	protected ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	protected Context getContext() throws EnoviaException {
		return context;
	}

	/**
	 * A later request or user passed here never replaces the context given at construction.
	 */
	@Override
	public void update(Object httpRequest, Object enoviaUser) throws EnoviaException {
		// no-op
	}
}
