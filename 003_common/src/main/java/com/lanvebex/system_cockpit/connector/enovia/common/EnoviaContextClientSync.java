/*
 * Gets the ENOVIA context from the logged-in servlet session and shares it between threads. The
 * constructor throws unless a context is found. The query and file methods pass straight to the
 * base class, but as synchronized methods they lock this instance, so only one of them runs at a
 * time. logout shuts the context down and clears it, which makes isConnected report false.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.matrixone.servlet.Framework;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import matrix.util.MatrixException;

/** A thread safe version of BaseEnoviaContextClient that synchronizes the query and file functions.
 */
public class EnoviaContextClientSync extends BaseEnoviaContextClient implements EnoviaClient {
	/** Will throw an exception if you are not logged on to ENOVIA using the servletRequest. Hence an ENOVIA login filter is required.
	 */
	public EnoviaContextClientSync(HttpServletRequest request) throws EnoviaException {
		servletContext = request.getServletContext();
		if (Framework.isLoggedIn(request)) {
			try {
				context = Framework.getFrameContext(request.getSession(false));
			} catch (Exception e) {
				throw new EnoviaException(e);
			}
			String role = context.getRole();
			// A security context is assigned only when the session has no role yet, so a role
			// already chosen is kept.
			if (role == null || role.isEmpty())
				try {
					assignCurrentSecurityContext(context);
				} catch (MatrixException e) {
					throw new EnoviaException(e);
				}
		}
		// Also reached when the request is not logged in, since context is then never set.
		if (context == null)
			throw new EnoviaException("ENOVIA: not logged in");
	}

	@Override
	public boolean isConnected() {
		return context != null && context.isInitialized();
	}

	@Override
	public void logout() throws EnoviaException {
		if (context != null)
			try {
				context.shutdown();
				// Cleared only after shutdown returns; if shutdown throws, the context stays set.
				context = null;
			} catch (Exception e) {
				throw new EnoviaException(e);
			}
	}

	@Override
	synchronized public Reader evalMatrixQueryStream(String mql, String protocol, String... parameters) throws EnoviaException {
		return super.evalMatrixQueryStream(mql, protocol, parameters);
	}

	@Override
	synchronized public String evalMatrixQuery(String mql, String... parameters) throws EnoviaException {
		return super.evalMatrixQuery(mql, parameters);
	}

	@Override
	synchronized public void getFileContent(String objectId, String fileName, OutputStream os) throws EnoviaException {
		super.getFileContent(objectId, fileName, os);
	}

	@Override
	synchronized public InputStream getFileContent(String objectId, String fileName) throws EnoviaException {
		return super.getFileContent(objectId, fileName);
	}

	@Override
	synchronized public void putFileContent(String objectId, String fileName, InputStream is) throws EnoviaException {
		super.putFileContent(objectId, fileName, is);
	}
}
