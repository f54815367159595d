/*
 * Moves implement links that point into an old target reference onto the matching instance paths
 * of a new target reference. Paths under the old target are loaded into a tree, completed with
 * logical ids, and matched level by level against an expansion of the new target. Each old node
 * with exactly one match yields actions grouped by link type. Execution creates the new links,
 * deletes each old link once its replacement succeeds, and removes the reference-level link to the
 * old target once every occurrence link has moved. computeReRouteActions must run before
 * executeReRouteActions and removeOldRefLink, and all three share one ReRouteContext.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute;

import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.BrowseServicesProvider;
import com.lanvebex.platform.model.services.links.LinkOutputAndErrorInfo;
import com.lanvebex.platform.model.services.links.LinkRelationInformation;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedAbstractNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedPathNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedRootNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.InstanceInfo;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util.ExpandUtil;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util.NavBusUtil;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util.VersioningUtil;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkAuthoringItf;
import com.lanvebex.vplm.ImplLinkManagementItf.interfaces.ICommonImplementLinkNavigationItf;
import com.lanvebex.vplm.ImplLinkManagementItf.services.CommonImplementLinkProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ReRouteHelper {

	/**
	 * Writes a prefixed message to standard error; matching problems are reported this way instead
	 * of being thrown.
	 */
	static void logProblem(String msg) {
		System.err.print("TraReRoute: ");
		System.err.println(msg);
	}

	static void logProblem(Exception ex) {
		logProblem(ex.getMessage());
		ex.printStackTrace();
	}

	final Context context;
	final ICommonImplementLinkAuthoringItf linkAuthoring;
	final ICommonImplementLinkNavigationItf linkNavigation;
	final IAttributesAccess attributesAccess;

	/**
	 * Shared three-flag array handed to every getImplementingFromListOfLinks and
	 * getImplementedFromListOfLinks call.
	 */
	final boolean[] linkComputeStatus = { false, false, false };

	final IPLMDictionaryPublicItf dico;
	final NavBusUtil navBusHelper;
	final VersioningUtil versionHelper;

	/**
	 * Obtains the link, attribute and dictionary services once; the given database context is used
	 * by every later call.
	 */
	public ReRouteHelper(Context context) throws Exception {
		this.linkAuthoring = CommonImplementLinkProvider.getCommonImplementLinkAuthoringItf();
		this.linkNavigation = CommonImplementLinkProvider.getCommonImplementLinkNavigationItf();
		this.attributesAccess = BrowseServicesProvider.getAttributesAccessServices();
		this.dico = new IPLMDictionaryPublicFactory().getDictionary();
		this.navBusHelper = new NavBusUtil();
		this.versionHelper = new VersioningUtil();
		this.context = context;
	}

	/**
	 * Finds the references the source implements, then returns the descendant versions
	 * VersioningUtil reports for those physical ids.
	 */
	public Map<String, Set<String>> getImplementedRefDescendantVersions(String sourceRefId) throws MatrixException, ENOVersioningException, CommonWebException, Exception {
		Set<String> references = getImplementedReferences(sourceRefId).keySet();
		return versionHelper.getDescendantVersions(context, references);
	}

	public ReRouteStatus rerouteImplementLinks(String sourceRefId, String oldTargetRefId, String currentTargetRefId)
			throws CommonWebException, MatrixException, Exception {
		// This local run state shadows the field; inside the steps, this.context is the database
		// context and the parameter is the run state.
		ReRouteContext context = new ReRouteContext(sourceRefId, oldTargetRefId, currentTargetRefId);
		computeReRouteActions(context);

		ReRouteStatus ret = executeReRouteActions(context);

		// Called whether or not any link moved; removeOldRefLink checks the counters itself, so
		// with no old occurrence links both are 0 and the old reference link is still removed.
		if (removeOldRefLink(context)) {
			ret.scopeLinkRemoved = true;
		}

		return ret;
	}

	/**
	 * Will compute all the re-route actions required to put implement links on the
	 * same paths as they are on the old target, but with the new target as root
	 */
	public void computeReRouteActions(ReRouteContext context) throws CommonWebException, MatrixException, Exception {
		// Keyed by implemented reference physical id, later used to find the scope links to the
		// old and the current target.
		context.implementedReferences = getImplementedReferences(context.sourceRefId);

		loadImplementedPathsInsideScope(context);

		// if we have links
		context.occOccLinkCount = context.implementedRootNode.countImplementLinks();
		// When the old-target tree holds no implement links there is nothing to remap, so no
		// expansion or matching happens and reRouteActions stays empty.
		if (context.occOccLinkCount > 0) {
			// Fills missing logical ids and child references on old-tree nodes before the new
			// target is expanded and compared.
			loadImplementedPathsExtraInfos(context);

			// once we have implemented objects, we expand the new target
			new ExpandUtil(this.context, context.cache).expand(context.newImplementedRootNode, context.currentTargetRefId);

			// we can search for equivalents now
			findEqualivalents(context.implementedRootNode, context.newImplementedRootNode, context.mappings);

			// we compute the re-route actions
			createReRouteActions(context);
		}

	}

	/**
	 * This method will execute all the rerouting actions we have computed in
	 * computeReRouteActions
	 */
	public ReRouteStatus executeReRouteActions(ReRouteContext context) throws CommonWebException, Exception, MatrixException {
		// No actions means no transaction is opened and an empty status is returned.
		if (context.reRouteActions.isEmpty()) {
			return new ReRouteStatus();
		}
		ReRouteStatus ret = new ReRouteStatus();
		// If the source has no scope link to the new target yet, one is created before the first
		// action's links and never again in this loop.
		boolean scopeLinkExists = context.implementedReferences.containsKey(context.currentTargetRefId);
		// All creations and deletions below share one transaction: commit only if the loop
		// completes, abort on any exception.
		this.context.start(true);
		boolean normalEnd = false;
		try {
			for (ReRouteAction action : context.reRouteActions.values()) {
				INavBusObject oldRefLink;

				if (!scopeLinkExists) {
					String linkType;
					// Get Link type from existing one or create from default one
					oldRefLink = context.implementedReferences.get(context.oldTargetRefId);
					if (oldRefLink != null) {
						linkType = navBusHelper.getType(oldRefLink);
					} else {
						// Default type when the source has no link to the old target to copy the
						// type from.
						linkType = "RFLPLMImplementConnection";
					}

					// get nav bus objects
					List<INavBusObject> linkBusses = navBusHelper.getNavReferencesFromIds(this.context,
							Arrays.asList(context.sourceRefId, context.currentTargetRefId));
					// Index 0 is read as the source and index 1 as the new target, matching the
					// order of the ids passed.
					linkAuthoring.createScopeLink(this.context, dico.getClass(this.context, linkType), linkBusses.get(0), linkBusses.get(1), false);

					scopeLinkExists = true;

				}
				// One create call per link type; result i corresponds to index i of links,
				// sourcePaths, targetPaths and oldTargetNodes.
				List<LinkOutputAndErrorInfo> result = linkAuthoring.createImplementLinks(this.context, dico.getClass(this.context, action.linkType), action.sourcePaths, action.targetPaths);
				for (int i = 0; i < result.size(); i++) {
					if (result.get(i).getStatusValue() == LinkOutputAndErrorInfo.status.succeeded) {
						// The old link is deleted only after its replacement succeeded; a failed
						// create leaves it in place and adds no report entry.
						boolean isRemoved = this.linkAuthoring.deleteImplementConnection(this.context, action.links.get(i)).getStatusValue() == LinkOutputAndErrorInfo.status.succeeded;

						if (isRemoved) {
							// Only successful deletions count, so a link that was created but
							// whose old link remained keeps the old reference link from being
							// removed.
							context.movedOccOccLinkCount++;
						}

						List<String> sourcePhyIds = navBusHelper.getPhysIds(action.sourcePaths.get(i));
						List<String> oldTargetPhyIds;
						// The old path is reported only when the old link was actually removed;
						// otherwise the entry carries an empty old path.
						if (isRemoved) {
							oldTargetPhyIds = action.oldTargetNodes.get(i).toPath();
						} else {
							oldTargetPhyIds = Collections.emptyList();
						}
						List<String> newTargetPhyIds = navBusHelper.getPhysIds(action.targetPaths.get(i));

						ret.reroutedLinks.add(new ReRoutedLink(action.linkType, sourcePhyIds, oldTargetPhyIds, newTargetPhyIds));
					}
				}

			}
			normalEnd = true;
		} finally {
			if (normalEnd) {
				this.context.commit();
			} else {
				this.context.abort();
			}
		}
		return ret;
	}

	public boolean removeOldRefLink(ReRouteContext context) throws CommonWebException, Exception {
		// Removal happens only when every occurrence link counted on the old target was moved,
		// e.g. 3 of 3; with 2 of 3 the reference link stays.
		if (context.movedOccOccLinkCount == context.oldOccLinkCount) {
			INavBusObject oldRefLink = context.implementedReferences.get(context.oldTargetRefId);
			if (oldRefLink != null) {
				boolean normalEnd = false;
				this.context.start(true);
				try {
					// Runs in its own transaction; an exception is logged and ends in abort and a
					// false result instead of being thrown.
					normalEnd = this.linkAuthoring.deleteImplementConnection(this.context, oldRefLink).getStatusValue() == LinkOutputAndErrorInfo.status.succeeded;
					return normalEnd;
				} catch (Exception ex) {
					logProblem(ex);
				} finally {
					if (normalEnd) {
						this.context.commit();
					} else {
						this.context.abort();
					}
				}
			}
		}
		return false;
	}

	/****************************************************************************************************************
	 * 
	 * 
	 * 
	 * 
	 *************************** IMPLEMENTATION PART ****************************
	 * 
	 * 
	 * 
	 * 
	 ****************************************************************************************************************/

	protected void createReRouteActions(ReRouteContext context) throws CommonWebException, MatrixException, Exception {

		// Only old-tree nodes that carry links and have exactly one equivalent produce actions;
		// nodes with zero or several matches are skipped, so their links stay on the old target.
		for (ImplementedPathMapping mapping : context.mappings.values()) {
			if (!mapping.original.implementLinks.isEmpty()) {
				if (mapping.count == 1) {
					List<String> to = mapping.firstMatch.toPath();
					// The target path is resolved once per node and shared by all of that node's
					// links.
					List<INavBusConnection> objects = this.navBusHelper.getNavInstancesFromIds(this.context, to);
					for (INavBusObject implementLink : mapping.original.implementLinks) {
						String linkType = this.navBusHelper.getType(implementLink);
						// Grouping by link type lets executeReRouteActions issue one create call
						// per type.
						ReRouteAction action = context.reRouteActions.computeIfAbsent(linkType, ReRouteAction::new);
						action.links.add(implementLink);
						action.oldTargetNodes.add(mapping.original);
						// The source path was stored under this same link object by
						// loadImplementedPathsInsideScope.
						action.sourcePaths.add(context.sourcePaths.get(implementLink));
						action.targetPaths.add(objects);
					}

				}
			}
		}

	}

	/**
	 * Walks both trees in parallel: each child of root is matched against candidates under
	 * toCompare, a mapping is recorded for every child, and recursion continues only through a
	 * unique match.
	 */
	protected void findEqualivalents(ImplementedAbstractNode root, ImplementedAbstractNode toCompare, Map<ImplementedPathNode, ImplementedPathMapping> mappings) {
		// children comparaison
		for (ImplementedPathNode child : root.childNodes.values()) {
			Set<ImplementedPathNode> equivalents = toCompare.getPossiblePaths(child.instance);
			mappings.put(child, new ImplementedPathMapping(child, equivalents));
			switch (equivalents.size()) {
			case 0:
				logProblem("No equivalent found for " + child.toString());
			break;
			case 1: {
				ImplementedPathNode nextToCompare = equivalents.iterator().next();
				// and loop on children
				findEqualivalents(child, nextToCompare, mappings);
			}
			break;
			default:
				// ambiguous: the children are not compared
				logProblem("Too many equivalents found for " + child.toString());
			}
		}
	}

	/**
	 * Lists the source's scope-level implement links and keys each by the physical id of the
	 * single reference it points to; links pointing to zero or several objects are dropped, and
	 * the LinkedHashMap keeps navigation order.
	 */
	protected Map<String, INavBusObject> getImplementedReferences(String sourceRefId) throws CommonWebException, MatrixException, Exception {
		final INavBusObject nboScopeObj = this.navBusHelper.getNavReferencesFromIds(context, Collections.singletonList(sourceRefId)).get(0);
		IPLMDictionaryPublicClassItf implementLinkType = getStandardImplementLinkType();

		List<List<INavBusObject>> implLinksList = this.linkNavigation.getImplLinksFromImplementingReference(context, implementLinkType, Collections.singletonList(nboScopeObj));
		// An empty outer list means no links, which yields an empty map.
		List<INavBusObject> implLinks = implLinksList.isEmpty() ? Collections.emptyList() : implLinksList.get(0);
		Map<String, INavBusObject> ret = new LinkedHashMap<>();
		for (INavBusObject implLink : implLinks) {
			List<LinkRelationInformation> implementedLinkInfos = this.linkNavigation.getImplementedFromListOfLinks(context, Collections.singletonList(implLink), linkComputeStatus);

			// One link is passed per call, so only the first info and its first pointed list are
			// read.
			List<INavBus> references = implementedLinkInfos.get(0).getPointedObjects().get(0);
			String physId = (references.size() == 1) ? this.navBusHelper.getPhysId(references.get(0)) : null;
			if (physId != null) {
				ret.put(physId, implLink);
			}
		}
		return ret;
	}

	/**
	 * Reads every aggregated implement link under the source, keeps those of the standard
	 * implement type or a subtype, and files each in the old-target or new-target tree according
	 * to the from-object of the first connection in its target path.
	 */
	protected void loadImplementedPathsInsideScope(ReRouteContext context) throws CommonWebException, MatrixException, Exception {
		List<INavBusObject> busObjects = this.navBusHelper.getNavReferencesFromIds(this.context, Arrays.asList(context.sourceRefId, context.oldTargetRefId, context.currentTargetRefId));
		INavBusObject nbo = busObjects.get(0);
		INavBusObject oldTarget = busObjects.get(1);
		INavBusObject newTarget = busObjects.get(2);

		IPLMDictionaryPublicClassItf implementLinkType = getStandardImplementLinkType();
		List<List<INavBusObject>> allImplLinks = this.linkNavigation.getAllAggregatedImplLinkConnections(this.context, Collections.singletonList(nbo), implementLinkType);

		// Index 0 is the old-target tree and index 1 the new-target tree, matching the side values
		// computed below.
		List<ImplementedRootNode> nodes = Arrays.asList(context.implementedRootNode, context.newImplementedRootNode);
		if (allImplLinks != null && !allImplLinks.isEmpty()) {
			List<INavBusObject> links = new ArrayList<>(allImplLinks.get(0).size());
			for (INavBusObject link : allImplLinks.get(0)) {
				String type = this.navBusHelper.getType(link);
				if (this.dico.isKindOfType(this.context, type, "RFLPLMImplementConnection")) {
					links.add(link);
				}
			}
			// Both info lists are parallel to links, so iObject addresses the same link in all
			// three.
			List<LinkRelationInformation> implementingLinksInfos = this.linkNavigation.getImplementingFromListOfLinks(this.context, links, this.linkComputeStatus);
			List<LinkRelationInformation> implementedLinksInfos = this.linkNavigation.getImplementedFromListOfLinks(this.context, links, this.linkComputeStatus);
			for (int iObject = 0; iObject < links.size(); iObject++) {
				INavBusObject implLink = links.get(iObject);
				List<INavBus> sources = implementingLinksInfos.get(iObject).getPointedObjects().get(0);
				List<INavBus> targets = implementedLinksInfos.get(iObject).getPointedObjects().get(0);
				// A target path that does not start with a connection gets no side and the link is
				// skipped.
				INavBusObject target = (targets.get(0) instanceof INavBusConnection) ? ((INavBusConnection) targets.get(0)).getFrom() : null;
				int side = -1;
				if (target != null) {
					// side is 0 for the old target, 1 for the new target, and -1 for anything
					// else.
					side = target.equals(oldTarget) ? 0 : target.equals(newTarget) ? 1 : -1;
				}
				if (side != -1) {
					if (side == 0) {
						if (sources.get(0) instanceof INavBusConnection) {
							// Counted whenever the first source element is a connection,
							// independently of the check below that requires every element to be a
							// connection.
							context.oldOccLinkCount++;
						}
					}
					// Only links whose source and target paths consist entirely of connections are
					// placed in a tree and given a source path.
					if (Arrays.asList(sources, targets).stream().flatMap(List::stream).allMatch(INavBusConnection.class::isInstance)) {
						ImplementedRootNode node = nodes.get(side);
						// The target path is turned into physical ids, then into cached instance
						// infos, and the node for that path receives the link.
						ImplementedPathNode pathNode = node.getPathNode(targets.stream().map(this.navBusHelper::getPhysId).map(context.cache::getInstance).collect(Collectors.toList()));
						pathNode.addImplementLink(implLink);
						// Stored as a list of connections so it can be passed directly as a source
						// path when creating links.
						context.sourcePaths.put(implLink, Arrays.asList(sources.toArray(new INavBusConnection[sources.size()])));
					}
				}
			}

		}
	}

	/**
	 * Collects old-tree nodes missing a logical id, a child reference or a child logical id,
	 * queries those relationships in one batch by physical id, and fills only the missing fields
	 * through the cache.
	 */
	protected void loadImplementedPathsExtraInfos(ReRouteContext context) throws MatrixException {
		Map<String, InstanceInfo> allUnknownRelationNodes = new HashMap<>();
		for (ImplementedPathNode node : context.implementedRootNode.getAllPathNodes()) {
			InstanceInfo info = node.instance;
			if (!(info.logicalid != null && info.child != null && info.child.logicalid != null)) {
				allUnknownRelationNodes.put(info.physicalid, info);
			}
		}
		if (!allUnknownRelationNodes.isEmpty()) {
			// The four select keys return the relationship's own and its to-side physical and
			// logical ids.
			RelationshipQueryParams parms = RelationshipQueryParams.getParams() //
					.setIds(StringList.create(allUnknownRelationNodes.keySet())) // 
					.setSelectStatements(new String[] { ReRouteConstants.PHYSICALID, ReRouteConstants.LOGICALID, ReRouteConstants.TO_PHYSICALID, ReRouteConstants.TO_LOGICALID });
			// try-with-resources closes the query iterator even if filling a node fails.
			try (RelationshipQueryIterator iterator = parms.exec(this.context);) {
				for (Iterator<RelationshipWithSelect> it = iterator.iterator(); it.hasNext();) {
					RelationshipWithSelect rel = it.next();
					// Each row is matched back by its physical id to the node info collected
					// above.
					InstanceInfo info = allUnknownRelationNodes.get(rel.getSelectData(ReRouteConstants.PHYSICALID));
					if (info.logicalid == null) {
						info.logicalid = context.cache.getLogicalId(rel.getSelectData(ReRouteConstants.LOGICALID));
					}
					if (info.child == null) {
						info.child = context.cache.getReference(rel.getSelectData(ReRouteConstants.TO_PHYSICALID));
					}
					if (info.child.logicalid == null) {
						info.child.logicalid = context.cache.getLogicalId(rel.getSelectData(ReRouteConstants.TO_LOGICALID));
					}
				}

			}
		}
	}

	/****************************************************************************************************************
	 * 
	 * 
	 * 
	 * 
	 *************************** UTIL PART ****************************
	 * 
	 * 
	 * 
	 * 
	 ****************************************************************************************************************/

	protected IPLMDictionaryPublicClassItf getStandardImplementLinkType() throws MatrixException {
		// Looked up by name on each call; used for navigation and as the base type when filtering
		// links.
		return this.dico.getClass(this.context, "RFLPLMImplementConnection");
	}

}
