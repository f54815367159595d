/*
 * Creates, finds and deletes implement links between PLM objects given by physical ids. Ids become
 * Oxids, which then become either one reference (a single business object) or an occurrence path
 * (a list where every entry is a connection). The authoring and navigation interfaces from
 * CommonImplementLinkProvider do the work, and the check methods turn their status results into
 * EnoviaException. Each instance is bound to one Context, and EvalVPLM creates a new one for each
 * transaction.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.links.LinkOutputAndErrorInfo;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;
import com.lanvebex.platform.model.services.links.ScopeLinkOutputInfo;
import com.lanvebex.system_cockpit.connector.enovia.common.EnoviaException;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkAuthoringItf;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkNavigationItf;
import com.lanvebex.vplm.ImplLinkManagementItf.services.CommonImplementLinkProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PlmHelper {

	final Context context;

	final ICommonImplementLinkAuthoringItf linkAuthoring = CommonImplementLinkProvider.getCommonImplementLinkAuthoringItf();
	final ICommonImplementLinkNavigationItf linkNavigation = CommonImplementLinkProvider.getCommonImplementLinkNavigationItf();

	/**
	 * Passed unchanged to getImplementedFromListOfLinks for every link this instance resolves, and
	 * shared by all those calls.
	 */
	final boolean linkComputeStatus[] = new boolean[] { false, false, false };

	final IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
	final IOxidService idService = IdentificationServicesProvider.getOxidService();
	final INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

	public PlmHelper(final Context context) throws Exception {
		this.context = context;
	}

	protected void createImplementLink(final String[] sources, final String[] targets) throws CommonWebException, MatrixException, EnoviaException, Exception {

		createImplementLink(PlmConstants.RFLPLM_IMPLEMENT_CONNECTION, sources, targets);
	}

	/**
	 * If both sides resolve to single references, a scope link is created; if exactly one side
	 * does, the request is refused. Otherwise both sides are treated as occurrence paths, and one
	 * implement link is requested from single-element source and target path lists. Example:
	 * sources ["R1"] and targets ["R2"], both business objects, give a scope link.
	 */
	protected void createImplementLink(final String linkType, final String[] sources, final String[] targets) throws CommonWebException, MatrixException, EnoviaException, Exception {

		final IPLMDictionaryPublicClassItf linkClass = dico.getClass(context, linkType);

		final List<Oxid> srcOxids = idService.getOxidsFromPids(context, Arrays.asList(sources));
		final List<Oxid> tgtOxids = idService.getOxidsFromPids(context, Arrays.asList(targets));

		final INavBusObject srcRef = getNavReference(srcOxids);
		final INavBusObject tgtRef = getNavReference(tgtOxids);

		if (srcRef != null && tgtRef != null) {
			final ScopeLinkOutputInfo output = linkAuthoring.createScopeLink(context, linkClass, srcRef, tgtRef, false);

			check(output);
		} else if (srcRef != null || tgtRef != null) {
			throw new EnoviaException("Cannot create Occ-Ref or Ref-Occ implement link");
		} else {
			final List<INavBusConnection> srcOcc = getNavOccurrence(srcOxids);
			final List<INavBusConnection> tgtOcc = getNavOccurrence(tgtOxids);

			final List<LinkOutputAndErrorInfo> result = linkAuthoring.createImplementLinks(context, linkClass, Collections.singletonList(srcOcc), Collections.singletonList(tgtOcc));

			// Every returned entry must have succeeded; the first failure throws with its message
			// and leaves the abort to the caller's transaction handling.
			for (final LinkOutputAndErrorInfo output : result) {
				check("creation", output);
			}
		}
	}

	protected void deleteImplementLink(final String[] sources, final String[] targets) throws CommonWebException, MatrixException, EnoviaException, Exception {

		deleteImplementLink(PlmConstants.RFLPLM_IMPLEMENT_CONNECTION, sources, targets);
	}

	/**
	 * Throws "Link not found" when no link from the sources points at exactly the targets.
	 */
	protected void deleteImplementLink(final String linkType, final String[] sources, final String[] targets) throws CommonWebException, MatrixException, EnoviaException, Exception {

		final INavBusObject link = findImplementLink(linkType, sources, targets);

		if (link == null) {
			throw new EnoviaException("Link not found");
		}

		final LinkOutputAndErrorInfo output = linkAuthoring.deleteImplementConnection(context, link);

		check("deletion", output);
	}

	/**
	 * Looks up links from the source side only: as a reference when sources is one business
	 * object, otherwise as an occurrence path. It then resolves each link's pointed objects and
	 * returns the first link whose first pointed path has the same physical ids as targets, in the
	 * same order. Example: targets {"A","B"} matches a path A,B but not B,A. Returns null when
	 * nothing matches.
	 */
	protected INavBusObject findImplementLink(final String linkType, final String[] sources, final String[] targets) throws CommonWebException, Exception {

		final IPLMDictionaryPublicClassItf dicoLinkType = dico.getClass(context, linkType);

		final List<Oxid> srcOxids = idService.getOxidsFromPids(context, Arrays.asList(sources));

		List<INavBusObject> links = Collections.emptyList();

		final INavBusObject srcRef = getNavReference(srcOxids);

		if (srcRef != null) {
			links = linkNavigation.getImplLinksFromImplementingReference(context, dicoLinkType, srcRef);
		} else {
			final List<INavBusConnection> srcOcc = getNavOccurrence(srcOxids);
			links = linkNavigation.getImplLinksFromPathOfInstancesImplementing(context, dicoLinkType, srcOcc);
		}

		for (final INavBusObject link : links) {
			for (final LinkRelationInformation resolved : linkNavigation.getImplementedFromListOfLinks(context, Collections.singletonList(link), linkComputeStatus)) {
				final List<INavBus> buses = resolved.getPointedObjects().get(0);

				if (Arrays.equals(getPhysIds(buses), targets)) {
					return link;
				}
			}
		}

		return null;
	}

	/**
	 * Only succeeded returns normally; every other status throws, with action ("creation" or
	 * "deletion") placed in the message.
	 */
	protected void check(final String action, final LinkOutputAndErrorInfo output) throws EnoviaException {

		switch (output.getStatusValue()) {
		case succeeded:
			break;
		case ILPathInvalid:
			throw new EnoviaException("Invalid occurrence path");
		case noExistingScope:
			throw new EnoviaException("Scope link is missing");
		case notAuthorizedByBL:
			throw new EnoviaException("Link " + action + " not authorized by business logic '" + output.getMessageFromBL() + "'");
		case patternNOTAuthorized:
			throw new EnoviaException("Link " + action + " not authorized between those elements");
		default:
			throw new EnoviaException("Unexpected link " + action + " problem '" + output.getStatusValue() + "'");
		}

	}

	/**
	 * The same mapping for scope link creation, where only ok counts as success.
	 */
	protected void check(final ScopeLinkOutputInfo output) throws EnoviaException {

		switch (output.getErrorStatusValue()) {
		case ok:
			break;
		case noExistingScope:
			throw new EnoviaException("Scope link is missing");
		case notAuthorizedByBL:
			throw new EnoviaException("Link creation not authorized by business logic '" + output.getMessageFromBL() + "'");
		case patternNOTAuthorized:
			throw new EnoviaException("Link creation not authorized between those elements");
		default:
			throw new EnoviaException("Unexpected link creation problem '" + output.getErrorStatusValue() + "'");
		}

	}

	/**
	 * Returns the physical ids in bus order, or null as soon as one bus has no Oxid. A null result
	 * never equals a non-null targets array, so findImplementLink treats it as no match.
	 */
	protected String[] getPhysIds(final List<INavBus> buses) {

		final String[] pids = new String[buses.size()];

		for (int i = 0; i < pids.length; i++) {
			final INavBus bus = buses.get(i);
			final Oxid oxid = bus instanceof IOxIdentifiable ? ((IOxIdentifiable)bus).getOxid() : null;

			if (oxid == null) {
				return null;
			}

			pids[i] = oxid.getPhysicalid();
		}

		return pids;
	}

	/**
	 * Returns null for an empty list or when any Oxid is not a connection, so a mixed list is
	 * never treated as a path.
	 */
	protected List<INavBusConnection> getNavOccurrence(final List<Oxid> oxids) throws CommonWebException {

		if (oxids.isEmpty()) {
			return null;
		}

		final List<INavBusConnection> conns = new ArrayList<INavBusConnection>(oxids.size());

		for (final Oxid oxid : oxids) {
			if (oxid.getKind() != BaseKind.connection) {
				return null;
			}

			final INavBusConnection conn = navBusProvider.createNavBusConnection(context, oxid);

			conns.add(conn);
		}

		return conns;
	}

	/**
	 * Only a list of exactly one business-object Oxid counts as a reference; anything else gives
	 * null, which callers take as a signal to use occurrences instead.
	 */
	protected INavBusObject getNavReference(final List<Oxid> oxids) throws CommonWebException {

		return oxids.size() == 1 && oxids.get(0).getKind() == BaseKind.businessobject ? navBusProvider.createNavBusObject(context, oxids.get(0)) : null;
	}

}
