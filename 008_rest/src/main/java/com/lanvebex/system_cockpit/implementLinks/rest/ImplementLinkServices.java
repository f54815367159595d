/*
 * Serves implement-link reads and writes over JAX-RS under the path rflp:implement/v1. Every
 * endpoint follows the same sequence: it declares its service name, gets a context from
 * getAuthenticatedContext, passes the work to a new ImplementLinkNavHandler (GET) or
 * ImplementLinkAuthoringHandler (POST, DELETE), and wraps the result in a 200 response. Every
 * endpoint requires login and a license check, and the POST and DELETE endpoints also require a
 * CSRF header. Any exception is turned into an ImplementLinkServiceExceptionResponse, and its code
 * becomes the HTTP status.
 */
package com.lanvebex.system_cockpit.implementLinks.rest;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.system_cockpit.implementLinks.rest.authoring.ImplementLinkAuthoringHandler;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLink;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkServiceException;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkServiceExceptionResponse;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinksUtil;
import com.lanvebex.system_cockpit.implementLinks.rest.navigation.ImplementLinkNavHandler;
import com.matrixone.apps.domain.util.ENOCsrfGuard;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;

@Path("rflp:implement/v1")
@ClassBased
public class ImplementLinkServices extends RestService{
	
	/**
	 * The order of these product names matters, because checkLicense matches each name to the
	 * result at the same index of the validation array.
	 */
	private static final String [] licenseNames = { "CATTRA_AP", "ARC", "SAX"};
	private static final String ENO_CSRF_TOKEN = "ENO_CSRF_TOKEN";
	
	/** 
	 * Check license of client <br>
	 * @param context
	 * @param req
	 * @throws ImplementLinkServiceException
	 */
	private void checkLicense(Context context, HttpServletRequest req ) throws ImplementLinkServiceException {
		StringBuilder availableLicense= new StringBuilder();
		try {
			// The returned array is read as parallel to licenseNames, one validity string per
			// product in the same order.
			String []licenseValidities = LicenseUtil.validateProducts(context, licenseNames);
			for( int iii=0; iii<licenseNames.length; ++iii) {
				availableLicense.append(licenseValidities[iii]);
			}
			// Access is granted when at least one product validates as "true". For example, the
			// results "false", "true", "invalid" join into "falsetrueinvalid", which contains
			// "true", so the check passes.
			if (!availableLicense.toString().contains("true")) {
				StringBuilder diagnosticMessage = new StringBuilder();
				// The rejection message lists every product with its reason. If all three return
				// "false", it reads "CATTRA_AP not authorized . ARC not authorized . SAX not
				// authorized . ". A value not matched by the switch adds only the product name.
				for( int iii=0; iii<licenseNames.length; ++iii) {
					diagnosticMessage.append(licenseNames[iii]);
					switch(licenseValidities[iii]) {
					case "false":
						diagnosticMessage.append(" not authorized . ");
						break;
					case "overuse":
						diagnosticMessage.append(" overused . ");
						break;
					case "invalid":
						diagnosticMessage.append(" not found . ");
						break;
					}
				}
				throw new ImplementLinkServiceException(401, diagnosticMessage.toString());
			}
		} catch (MatrixException e) {
			// A failure inside the license validation itself is also reported as 401, carrying
			// that exception's message.
			throw new ImplementLinkServiceException(401, e.getMessage());
		}
	}
	
	/**
	 * Authentication runs first, then the optional CSRF check, then the license check, so the
	 * license is checked only for a context that passed the earlier steps.
	 */
	protected Context getAuthenticatedContext(HttpServletRequest req, boolean needLogin, boolean needCSRF)
			throws ImplementLinkServiceException {
		try {
			Context ctx = super.getAuthenticatedContext(req, needLogin);
			if (needCSRF) {
				// Check if request provides the agreed header
				ENOCsrfGuard.validateRequest(ctx, req.getSession(), ENO_CSRF_TOKEN,
						req.getHeader(ENO_CSRF_TOKEN));
			}
			checkLicense(ctx, req);
			return ctx;
		}catch(ImplementLinkServiceException eiple) {
			// A license rejection is rethrown unchanged so that its own code and product
			// diagnostic reach the client.
			throw eiple;
		}catch(Exception fakeE) {
			// Any other failure, whether from authentication or CSRF validation, is collapsed into
			// one generic 401.
			throw new ImplementLinkServiceException(401, "Invalid or missing CSRF token or Security Context");
		}
	}
	
	@GET
	@Path("/implementConnection/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImplementConnection(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("id") String id){
		declareServiceName("/implementConnection/{id}/get");
		try {
			// Read endpoints pass needCSRF as false, so they need only a logged-in context and a
			// valid license.
			Context ctx = getAuthenticatedContext(req, true, false);
			return Response.ok(new ImplementLinkNavHandler(ctx).getImplementConnection(id)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			// The exception's code has to be one that Status.fromStatusCode recognises, so that it
			// can become the response status.
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
	
	@GET
	@Path("/implemented/reference/{referenceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImplementedReference(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("referenceId") String id, @DefaultValue("RFLPLMImplementConnection") @QueryParam("connectionType") String connectionType){
		declareServiceName("/implemented/reference/{referenceId}");
		try {
			Context ctx = getAuthenticatedContext(req, true, false);
			return Response.ok(new ImplementLinkNavHandler(ctx).getImplementsFromReference(id, connectionType, true)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
	
	@GET
	@Path("/implemented/occurence/{instancePath}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImplementedOccurence(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("instancePath") String instancePath, @DefaultValue("RFLPLMImplementConnection") @QueryParam("connectionType") String connectionType){
		declareServiceName("/implemented/occurence/{instancePath}");
		try {
			Context ctx = getAuthenticatedContext(req, true, false);
			ArrayList<String> toSearch = new ArrayList<String>();
			// The instance path is split into the toSearch list, which the utility fills in place
			// starting from index 0. The occurrence lookup then receives that list.
			ImplementLinksUtil.splitInstancePath(instancePath, toSearch, 0);
			return Response.ok(new ImplementLinkNavHandler(ctx).getImplementsFromOccurence(toSearch, connectionType, true)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
	
	@GET
	@Path("/implementing/reference/{referenceId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImplementingReference(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("referenceId") String id, @DefaultValue("RFLPLMImplementConnection") @QueryParam("connectionType") String connectionType){
		declareServiceName("/implementing/reference/{referenceId}");
		try {
			Context ctx = getAuthenticatedContext(req, true, false);
			// Passing false here selects the implementing direction for the same reference lookup
			// used by getImplementedReference.
			return Response.ok(new ImplementLinkNavHandler(ctx).getImplementsFromReference(id, connectionType, false)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}

	@GET
	@Path("/implementing/occurence/{instancePath}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImplementingOccurence(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("instancePath") String instancePath, @DefaultValue("RFLPLMImplementConnection") @QueryParam("connectionType") String connectionType){
		declareServiceName("/implementing/occurence/{instancePath}");
		try {
			Context ctx = getAuthenticatedContext(req, true, false);
			ArrayList<String> toSearch = new ArrayList<String>();
			ImplementLinksUtil.splitInstancePath(instancePath, toSearch, 0);
			return Response.ok(new ImplementLinkNavHandler(ctx).getImplementsFromOccurence(toSearch, connectionType, false)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
	
	@POST
	@Path("/scopeLinks")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response scopeLinks(@jakarta.ws.rs.core.Context HttpServletRequest req, List<ImplementLink> link){
		declareServiceName("/scopeLinks");
		try {
			// Write endpoints also require the ENO_CSRF_TOKEN header, which is validated against
			// the request's session.
			Context ctx = getAuthenticatedContext(req, true, true);
			return Response.ok(new ImplementLinkAuthoringHandler(ctx).scopeLinks(link)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}

	@POST
	@Path("/implementLinks")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createImplementLinks(@jakarta.ws.rs.core.Context HttpServletRequest req, List<ImplementLink> link){
		declareServiceName("/createImplementLinks");
		try {
			Context ctx = getAuthenticatedContext(req, true, true);
			return Response.ok(new ImplementLinkAuthoringHandler(ctx).createImplementLinks(link)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
	
	/**
	 * This endpoint shares its path with the GET at getImplementConnection, and only the HTTP
	 * method decides which one runs.
	 */
	@DELETE
	@Path("/implementConnection/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteImplementConnection(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("id") String id){
		declareServiceName("/implementConnection/{id}/delete");
		try {
			Context ctx = getAuthenticatedContext(req, true, true);
			return Response.ok(new ImplementLinkAuthoringHandler(ctx).deleteImplementLink(id)).build();
		}catch(Exception e) {
			ImplementLinkServiceExceptionResponse resp = new ImplementLinkServiceExceptionResponse(e);
			return Response.status(Status.fromStatusCode(resp.code)).entity(resp).build();
		}
	}
}
