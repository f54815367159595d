/*
 * Resolves an authenticated context for a servlet request. When the framework reports no login, it
 * tries HTTP Basic credentials from the Authorization header and opens a new context in the
 * session. It then reads the frame context, rejects one without a user, forces the "VPLM"
 * application and copies the request's Cookie header into it. The role helpers set the user's
 * default security context as the current role.
 */
package com.lanvebex.system_cockpit.enovia.server;

import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.servlet.Framework;
import com.matrixone.servlet.ServletUtil;

import java.util.Base64;
import java.util.Locale;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class EnoviaContextManager 
{
	static protected Context contextFromRequest(HttpServletRequest req, Logger m_logger) throws MatrixException,Exception 
	  {
		    Context requestContext = null ;
		    if (!Framework.isLoggedIn(req)) // Not logged in yet: try the Authorization header
		    {
		    		// Does nothing when the header is missing or malformed, so the user check
		    		// below then throws.
		    		basicAuth(req, m_logger) ;
		    }

		    requestContext = Framework.getFrameContext(req);
		    if (requestContext == null || "".equals(requestContext.getUser()))
		    {
		    	throw new Exception("Unable to get Enovia context");
		    }

		    if (!"VPLM".equals(requestContext.getApplication()))
		    {
		    	requestContext.setApplication("VPLM");			
		    }
		    // An existing request cookie is kept; the header is copied in only when none is set.
		    if (requestContext.getRequestCookie() == null)
		    {
		    	requestContext.setRequestCookie(req.getHeader("Cookie"));
		    }

		    return requestContext;
	 }

	  
	  
	  
	  /**
	   * Assigns the default security context of the user as the current role.
	   * 
	   * @param context - current application context.
	   * @throws MatrixException if the operation fails
	   */
	  public static void assignCurrentSecurityContext(Context context) throws MatrixException {
	    String securityContext = PersonUtil.getDefaultSecurityContext(context);
	    // With no default security context, the current role is left as it is.
	    if (securityContext == null) {
	    	return;
	    }
	    // The role string is the security context prefixed with "ctx::".
	    String roleStr = "ctx::" + securityContext;
	    changeRole(context, roleStr);
	  }

	  /**
	   * Change the current role to "role"
	   *
	   * @param context: the context object to assign the role to .
	   * @param roleStr: the new role.
	   */
	  protected static void changeRole(final Context context, final String roleStr) throws MatrixException {
	    // Check for context if already assigned.
	    if (roleStr.equals(context.getRole())) {
	      return;
	    }
	    // An initialized context has its role changed with resetRole; one that is not yet
	    // initialized gets setRole.
	    if (context.isInitialized()) {
	      context.resetRole(roleStr);
	    } else {
	      context.setRole(roleStr);
	    }
	  }
	  	  
	  
	  protected static void basicAuth(HttpServletRequest req, Logger m_logger) throws MatrixException {
		    String authString = req.getHeader("Authorization");
		    // Only the exact, case-sensitive "Basic " scheme is handled; any other scheme is
		    // ignored.
		    if (authString != null && authString.startsWith("Basic ")) {
		      authString = authString.substring("Basic ".length());
		      // Invalid Base64 makes the decoder throw IllegalArgumentException, which is not
		      // caught here.
		      byte authStringBytes[] = Base64.getDecoder().decode(authString);
		      authString = new String(authStringBytes);
		      // The limit of 2 keeps colons in the password, e.g. "u:p:q" gives user "u" and
		      // password "p:q"; text with no colon gives one part, and no login happens.
		      String userData[] = authString.split(":", 2);
		      if (userData.length == 2) {
		          login(req, userData[0], userData[1]);
		      }
		    }
		  }

		  protected static void login(HttpServletRequest req, String user, String password) throws MatrixException {
		    HttpSession subContextSession = req.getSession();

		    // Disconnect the previous context
		    Context oldContext = Framework.getContext(subContextSession);
		    // The session's previous context is destroyed before the new one is built.
		    if (oldContext != null) {
		      oldContext.destroy();
		    }

		    String host = System.getProperty("ematrix.server.host");
		    Context newContext = new Context(host);
		    newContext.setSessionId(subContextSession.getId());

		    newContext.setUser(user);
		    newContext.setPassword(password);

		    String lang = req.getHeader("Accept-Language");
		    Locale locale = Framework.getLocale(lang);

		    newContext.setLocale(locale);
		    newContext.setLanguage(lang);

		    String timezone = req.getHeader("mx-timezone");
		    newContext.setTimezone(timezone);

		    String loginLocation = req.getRequestURL().toString();
		    newContext.setCustomData("login_location", loginLocation);
		    newContext.setCustomData("login_mcsurl", loginLocation);

		    // If connect throws, none of the session values below are written.
		    newContext.connect();

		    boolean isOpened = true;
		    Framework.setContext(subContextSession, newContext);
		    // The flag is stored as the string "true", and the same value is passed as the toolbar
		    // preference.
		    ServletUtil.putSessionValue(subContextSession, "isOpened", Boolean.toString(isOpened));
		    PersonUtil.setToolbarPreference(newContext, Boolean.toString(isOpened));
		    ServletUtil.putSessionValue(subContextSession, "ematrix.user", user);
		    ServletUtil.putSessionValue(subContextSession, "ematrix.password", password);
		  }

}
