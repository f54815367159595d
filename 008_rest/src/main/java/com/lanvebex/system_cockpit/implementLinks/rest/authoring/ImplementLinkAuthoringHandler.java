/*
 * Performs implement-link writes: deleting a connection, creating scope links and creating
 * implement links. Each method first resolves the incoming ids through helpers inherited from
 * ImplementLinkHandler, then runs the authoring call inside context.start(true) and commits with
 * commitWithCheck. If an exception occurs while a transaction is active, it aborts, and the method
 * returns the link as read back through getImplementConnection. List inputs are handled one entry
 * at a time, each in its own transaction, so a failure on a later entry leaves the earlier entries
 * committed and discards the partial result list.
 */
package com.lanvebex.system_cockpit.implementLinks.rest.authoring;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.links.LinkOutputAndErrorInfo;
import com.lanvebex.platform.model.services.links.ScopeLinkOutputInfo;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLink;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkHandler;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementLinkServiceException;
import com.lanvebex.system_cockpit.implementLinks.rest.model.ImplementObjectOrConnection;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkAuthoringItf;
import com.lanvebex.vplm.ImplLinkManagementItf.services.CommonImplementLinkProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;

public class ImplementLinkAuthoringHandler extends ImplementLinkHandler {

	/**
	 * Each handler instance fetches its authoring interface once, when it is constructed, and
	 * every write method in the class uses it.
	 */
	protected final ICommonImplementLinkAuthoringItf linkAuthoring = CommonImplementLinkProvider.getCommonImplementLinkAuthoringItf();
	
	public ImplementLinkAuthoringHandler(Context ctx) throws Exception {
		super(ctx);
	}
	
	public ImplementLink deleteImplementLink(String toDeleteId) throws Exception, ImplementLinkServiceException {
		try {
			// The link is read before deletion so that its description can still be returned once
			// the connection is gone. The same id is then resolved as a bus object for the delete
			// call.
			ImplementLink toReturn = getImplementConnection(toDeleteId);
			
			INavBusObject toDelete  = getNavBusFromPhysicalId(toDeleteId);
			
			// Perform Delete
			context.start(true);
			
			LinkOutputAndErrorInfo implementLinkOutput = linkAuthoring.deleteImplementConnection(context, toDelete);
			
			// The commit happens before the status check, so a non-succeeded status is reported as
			// a 500 after the transaction has already been committed.
			context.commitWithCheck();
			
			if(implementLinkOutput.getStatusValue() != LinkOutputAndErrorInfo.status.succeeded) {
				throw new ImplementLinkServiceException(500, "Can not delete Implement Link");
			}
			
			return toReturn;
		} catch (RuntimeException rtEx) {
			if (context.isTransactionActive()) context.abort();
			throw new ImplementLinkServiceException(rtEx);
		} catch (ImplementLinkServiceException iple) {
			// This handler's own exceptions pass through untouched, keeping their code, and are
			// not aborted, since by then either no transaction was started or it was already
			// committed.
			throw iple;
		} catch (Exception e) {
			if (context.isTransactionActive()) context.abort();
			throw new ImplementLinkServiceException(e);
		}
	}
	
	public List<ImplementLink> scopeLinks(List<ImplementLink> toScopeLinks) throws CommonWebException, Exception, ImplementLinkServiceException{
		// Build Scope Link to perform 1x1
		List<ImplementLink> toReturn = new ArrayList<ImplementLink>();
		for(ImplementLink toScopeLink : toScopeLinks) {
			// Scope links are built strictly one to one, so an entry with more than one object on
			// either side is rejected with 400 before any lookup.
			if(toScopeLink.getImplemented().size()> 1) {
				throw new ImplementLinkServiceException(400, "Too much implemented for scopeLinks");
			}
			if(toScopeLink.getImplementing().size() > 1) {
				throw new ImplementLinkServiceException(400, "Too much implementing for scopeLinks");
			}
			
			// Detect type
			IPLMDictionaryPublicClassItf connectionType = dico.getClass(context, toScopeLink.getConnectionType() != null ? toScopeLink.getConnectionType() : ImplementLink.DEFAULT_CONNECTION_TYPE);
			
			// Both ends are resolved before the transaction starts and outside the try, so lookup
			// failures propagate as thrown, without any abort handling.
			INavBusObject implemented = getNavBusFromPhysicalId(toScopeLink.getImplemented().get(0).getId());
			INavBusObject implementing = getNavBusFromPhysicalId(toScopeLink.getImplementing().get(0).getId());
			
			try {
				context.start(true);
				// Perform scope link
				List<INavBusObject> implementing1x1 = Collections.singletonList(implementing);
				List<INavBusObject> implemented1x1 =Collections.singletonList(implemented);
				// The list holds a single null entry so that it is the same length as the
				// one-element source and target lists passed alongside it.
				List<INavBusObject> fromConnections = new ArrayList<INavBusObject>(1);
				fromConnections.add(null);
				
				List<ScopeLinkOutputInfo> createFinalOutput = linkAuthoring.createScopeLinks(context, connectionType, implementing1x1, implemented1x1, fromConnections, false, false);
				ScopeLinkOutputInfo first = createFinalOutput.get(0);
						
				// Failure is either a non-ok status or no connection returned; committing is
				// skipped and the transaction is aborted as the exception goes up.
				if(!(ScopeLinkOutputInfo.errorStatus.ok == first.getErrorStatusValue() && first.getConnection() != null)) {
					throw new ImplementLinkServiceException(500, first.getErrorStatusValue().toString());
				}
				
				context.commitWithCheck();
				// The new link is read back only after the commit, and its description is added to
				// the results.
				toReturn.add(getImplementConnection(first.getConnection()));
			} catch (RuntimeException rtEx) {
				if (context.isTransactionActive()) context.abort();
				throw new ImplementLinkServiceException(rtEx);
			} catch (Exception e) {
				if (context.isTransactionActive()) context.abort();
				throw new ImplementLinkServiceException(e);
			}
		}
		return toReturn;
	}
	
	public List<ImplementLink> createImplementLinks(List<ImplementLink> toCreateLinks) throws Exception{
		// Build Create Link to perform 1x1
		List<ImplementLink> toReturn = new ArrayList<ImplementLink>();
		for(ImplementLink toCreate : toCreateLinks) {
			// Unlike scopeLinks, each side here may hold several ids. These are relationship ids,
			// resolved to connections, and all of them form one group for a single link.
			List<String> implementedIds = new ArrayList<String>();
			List<String> implementingIds = new ArrayList<String>();
			for(ImplementObjectOrConnection implemented : toCreate.getImplemented())
				implementedIds.add(implemented.getId());
			for(ImplementObjectOrConnection implementing : toCreate.getImplementing())
				implementingIds.add(implementing.getId());
			
			// Detect type
			IPLMDictionaryPublicClassItf connectionType = dico.getClass(context, toCreate.getConnectionType() != null ? toCreate.getConnectionType() : ImplementLink.DEFAULT_CONNECTION_TYPE);
			
			List<INavBusConnection> implemented = getNavBusConnectionFromRelId(implementedIds);
			List<INavBusConnection> implementing = getNavBusConnectionFromRelId(implementingIds);
			
			try {
				context.start(true);
				// Perform create link
				List<List<INavBusConnection>> implementing1x1 = Collections.singletonList(implementing);
				List<List<INavBusConnection>> implemented1x1 = Collections.singletonList(implemented);
			
				List<LinkOutputAndErrorInfo> createFinalOutput = linkAuthoring.createImplementLinks(context, connectionType, implementing1x1, implemented1x1);
				
				// An empty output is checked first, so the get(0) calls below always have an
				// element.
				if(createFinalOutput.isEmpty())
					throw new ImplementLinkServiceException(500, "Implement link creation fails");
				
				// Any status other than failed counts as success, provided a connection is
				// returned. This is looser than scopeLinks, which accepts only an ok status.
				if(!(LinkOutputAndErrorInfo.status.failed != createFinalOutput.get(0).getStatusValue() && createFinalOutput.get(0).getConnection() != null)) {
					throw new ImplementLinkServiceException(500, createFinalOutput.get(0).getStatusValue().name());
				}
				
				context.commitWithCheck();
				toReturn.add(getImplementConnection(createFinalOutput.get(0).getConnection()));
			} catch (RuntimeException rtEx) {
				if (context.isTransactionActive()) context.abort();
				throw new ImplementLinkServiceException(rtEx);
			} catch (Exception e) {
				if (context.isTransactionActive()) context.abort();
				throw new ImplementLinkServiceException(e);
			}
		}
		return toReturn;
	}
}
