/*
 * Connects to an Enovia server without a servlet request, using connection settings read from
 * environment variables each time an instance is created. getContext first probes the server's
 * login servlet, and when it answers with a 302 redirect to a CAS login page, CASClient returns a
 * URL whose part after the login path is joined to the service URL. A Context is then built on
 * that URL, given user, password and role, and connected. Server resources come from runtime view
 * directories computed once at class load, and metadata comes from a remote client first, then
 * from the inherited implementation.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.i3dx.authentication.AuthenticationHandler;
import com.lanvebex.i3dx.authentication.casclient.CASClient;
import com.lanvebex.system_cockpit.accessor.enovia.api.MetaData;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.Context;

public class EnoviaContextClientMkOdt extends BaseEnoviaContextClient implements EnoviaClient {

	protected static final String SERVLET_LOGIN = "/servlet/login";

	/**
	 * Computed once when the class loads; it stays empty when ADL_ODT_CONCATENATION is unset, and
	 * then getServerResource finds nothing after its authorization check.
	 */
	protected static List<String> runtimeviews = EnoviaContextClientMkOdt.getRuntimeviews(new ArrayList<>());


	protected String protocol = System.getenv("ODTEnoviaProtocol"),
					server = System.getenv("ODTEnoviaServer"),
					rootURI = System.getenv("ODTEnoviaRootURI"),
					serverUrl = protocol + "://" + server,
					serviceUrl = serverUrl + "/" + rootURI,
					user = System.getenv("ODTEnoviaUser"),
					password = System.getenv("ODTEnoviaPasswd");

	/**
	 * Passed to setRole before connect, so the server is asked for this role at login.
	 */
	protected String role = "ctx::" + System.getenv("ODTEnoviaContext");

	/**
	 * Extract Enovia context
	 */
	@Override
	protected Context getContext() throws EnoviaException {
		Context enoviaContext;
		try {
			//
			// In case of error: try replace ctx var with configuration corresponding to your contexts
			//
			String matrixUrl = getAuthenticatedMatrixUrl(serviceUrl, user , password );
			// Built on the authenticated URL, or on serviceUrl itself when authentication was
			// skipped or failed, since getAuthenticatedMatrixUrl falls back to it.
			enoviaContext = new Context(matrixUrl);
			enoviaContext.setUser(user);
			enoviaContext.setPassword(password);
			enoviaContext.setRole(role);
			enoviaContext.connect();
			// When the connected context carries no role, the inherited
			// assignCurrentSecurityContext chooses one.
			String erole = enoviaContext.getRole();
			if (erole == null || erole.isEmpty()) {
				assignCurrentSecurityContext(enoviaContext);
			}
		} catch (Exception e) {
			// Any failure, including from connect, reaches callers only as EnoviaException.
			throw new EnoviaException(e);
		}
		return enoviaContext;
	}

	/**
	 * Internal servlet context
	 */
	@Override
	protected ServletContext getServletContext() {
		// This client runs outside a servlet container, so callers get null here.
		return null;
	}

	/**
	 * Nothing to update
	 */
	public void update(Object httpRequest, Object enoviaUser) throws EnoviaException {
	}

	/**
	 * Redirects are not followed so the 302 status and its Location header can be examined; any
	 * other status, or a redirect not to a CAS login path, returns the given URL unchanged. The
	 * connection is disconnected in finally on every path.
	 */
	protected String getAuthenticatedUrl(final String url, final String username, final String password) throws Exception {
		System.err.println("Attempt to connect to URL: " + url);
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setInstanceFollowRedirects(false);
			final int responseCode = connection.getResponseCode();
			System.err.println("Response code: " + responseCode);
			final String location = connection.getHeaderField("Location");
			if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP) { // We expect a redirection: 302 Location: ....
				return url;
			}
			if (!location.contains("/login?service=")) { // We only authenticate using CAS
				System.err.println("Ignore redirection to URL: " + location);
				return url;
			}
			System.err.println("Attempt to authenticate using URL: " + location);
			final Map<String, List<String>> headers = connection.getHeaderFields();
			final AuthenticationHandler authenticationHandler = new CASClient();
			final String authenticatedURL = authenticationHandler.authenticate(responseCode, headers, username, password);
			System.err.println("Authenticated URL returned: " + authenticatedURL);
			return authenticatedURL;
		} finally {
			connection.disconnect();
		}
	}

	protected String getAuthenticatedMatrixUrl(final String url, final String username, final String password) {
		try {
			String authenticatedUrl = getAuthenticatedUrl(url + SERVLET_LOGIN, username, password);
			final int i = authenticatedUrl.indexOf(SERVLET_LOGIN);
			if (i >= 0) {
				return url + authenticatedUrl.substring(i + SERVLET_LOGIN.length());
			}
			return authenticatedUrl;
		} catch (Exception e) {
			e.printStackTrace();
			// Probe or CAS errors are printed and the plain service URL is returned, so getContext
			// still attempts to connect.
			return url;
		}
	}

	/**
	 * Appends to the given list and returns that same list.
	 */
	protected static List<String> getRuntimeviews(List<String> defViews) {
		String appdir  = System.getenv("ADL_ODT_CONCATENATION");
		if (appdir != null) {
			String target  = System.getenv("MkodtOS_Runtime");
			// Each directory in the list, split at ADL_ODT_SEPARATOR (the path separator when unset),
			// gets the runtime subfolder appended, e.g. "a;b" with runtime "r" gives "a/r" and "b/r".
			Arrays.asList(appdir.split(Pattern.quote(Objects.requireNonNullElse(System.getenv("ADL_ODT_SEPARATOR"), File.pathSeparator)))).stream()
					.map((elt) -> elt + File.separator + target)
					.forEach((ref) -> defViews.add(ref));
		}
		return defViews;
	}

	@Override
	public InputStream getServerResource(String adlitem) throws EnoviaException {
		// Security check
		if (!isAuthorizedServerResource(adlitem)) throw new EnoviaException("Unknown resource: " + adlitem);
		// Views are tried in list order and the first existing file wins; adlitem is joined to the
		// view with no separator added.
		try {
			for (String view : runtimeviews) {
				File file = new File(view + adlitem);
				if (file.exists()) {
					// Return file input stream
					return new FileInputStream(view + adlitem);
				}
			}
		} catch (FileNotFoundException e) {
			/* the file could not be opened after all */
			throw new EnoviaException(e);
		}
		// Reached when no view holds the file, including when runtimeviews is empty.
		throw new EnoviaException("Unknown resource: " + adlitem);
	}

	/**
	 * Does nothing; this client keeps no session or context between calls.
	 */
	@Override
	public void logout() throws EnoviaException {
	}

	@Override
	public MetaData getMetaData(Set<String> knownTypes, String nlsLocale) throws EnoviaException {
		MetaData result = null;
		// Prepare time stamp variable(s)
		Instant start = Instant.now();
		try {
			// Use expansion web services through a remote client
			System.err.println("Meta data capture using remote client EnoviaSmmClient...");
			// A new remote client is created on each call with the same service URL and
			// credentials.
			result = new EnoviaSmmClient(serviceUrl, user, password, nlsLocale).getMetaData(knownTypes, nlsLocale);
		} catch (EnoviaException e) {
			// Just forget it and use the program provided with the server
			System.err.println("Exception after " + Duration.between(start, Instant.now()));
			e.printStackTrace();
			System.err.println("Meta data capture using local client...");
			// Only EnoviaException triggers this fallback; other exceptions from the remote client
			// propagate.
			result = super.getMetaData(knownTypes, nlsLocale);
		}
		System.err.println("Meta data capture completed in " + Duration.between(start, Instant.now()));
		return result;
	}


}
