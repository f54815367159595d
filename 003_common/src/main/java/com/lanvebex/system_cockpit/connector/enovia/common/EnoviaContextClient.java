package com.lanvebex.system_cockpit.connector.enovia.common;

import com.matrixone.servlet.Framework;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Enovia client based on an http session context
 */
public class EnoviaContextClient extends BaseEnoviaContextClient implements EnoviaClient {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(EnoviaContextClient.class.getName());
	/**
	 * The FINE level is read once per instance, so a later logger level change does not affect
	 * this client.
	 */
	private boolean logFine = log.isLoggable(Level.FINE);

	/**
	 * Current http session
	 */
	protected HttpSession httpSession;

	/**
	 * Internal servlet context
	 */
	@Override
	protected ServletContext getServletContext() {
		return httpSession.getServletContext();
	}

	/**
	 * Extract Enovia context
	 */
	@Override
	protected Context getContext() throws EnoviaException {
		if (logFine) log.fine("JSESSIONID " + httpSession.getId() + EnoviaContextClient.traceFromWhere(2));
		Context enoviaContext;
		// Extract matrix context out of host session
		try {
			enoviaContext = Framework.getFrameContext(httpSession);
		} catch (Exception e) {
			throw new EnoviaException(e);
		}
		// The framework may hand back no context for the session; callers get an exception instead
		// of null.
		if (enoviaContext == null) {
			log.info("context is null");
			throw new EnoviaException("ENOVIA: context is null");
		}
		// Prepare user security context
		try {
			assignCurrentSecurityContext(enoviaContext);
		} catch (MatrixException e) {
			throw new EnoviaException(e);
		}

		return enoviaContext;
	}

	/**
	 * Update http servlet session
	 */
	public void update(Object httpRequest, Object enoviaUser) throws EnoviaException {
		// Any other request type leaves the current session untouched.
		if (httpRequest instanceof HttpServletRequest) {
			// Verify against request
			HttpServletRequest request = (HttpServletRequest) httpRequest;
			if (!Framework.isLoggedIn(request)) {
				throw new EnoviaException("ENOVIA: not logged in");
			}
			// Capture active http session
			httpSession = request.getSession(false);
			if (logFine) log.fine("JSESSIONID " + httpSession.getId() + EnoviaContextClient.traceFromWhere(2));
		}
	}

	/**
	 * Describe the calling location (simple class name, method and line) for logging
	 */
	private static String traceFromWhere(final int depth) {
		// Index depth + 2 skips this method and its direct caller; with depth 2 the frame reported
		// is the caller of getContext or update.
		final StackTraceElement e = new Exception().getStackTrace()[depth + 2];
		String txt = e.getClassName();
		final int p = txt.lastIndexOf('.');
		if (p != -1) {
			txt = txt.substring(p + 1);
		}
		return " " + txt + "#" + e.getMethodName() + ":" + e.getLineNumber();
	}
}
