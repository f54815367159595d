package com.lanvebex.system_cockpit.connector.enovia.common;

import com.matrixone.servlet.Framework;

import javax.servlet.http.HttpServletRequest;

/** A non-copy version of BaseEnoviaContextClient.
 * Should be used under any conditions, except, perhaps, when more than one thread needs to use the context.
 * Note that this version does not perform logout.
 */
public class EnoviaContextClientSafe extends BaseEnoviaContextClient implements EnoviaClient {
	/** Note all calls of this object must be from the same threadId as the creator
	 */
	protected Thread thread;

	/**
	 * Reads the ENOVIA context from the request's existing session without creating one, so the
	 * caller must already be logged in; any failure comes out as an EnoviaException.
	 */
	public EnoviaContextClientSafe(HttpServletRequest request) throws EnoviaException {
		servletContext = request.getServletContext();
		thread = Thread.currentThread();
		try {
			if (Framework.isLoggedIn(request))
				context = Framework.getFrameContext(request.getSession(false));
			if (context == null)
				throw new EnoviaException("ENOVIA: not logged in");
			// The security context is applied every time, even if the context already has a role.
			assignCurrentSecurityContext(context);
		} catch (Exception e) {
			throw new EnoviaException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return thread == Thread.currentThread();
	}

	@Override
	public void logout() throws EnoviaException {
		// we do not own this context, so we leave it
	}
}
