package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.util;

import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.ReRouteConstants;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedAbstractNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedPathNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ImplementedRootNode;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.InstRefCache;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.InstanceInfo;
import com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache.ReferenceInfo;

import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Utility class for performing Expand use.
 */
public class ExpandUtil {
	Context context;
	InstRefCache cache;

	List<String> instanceRels = ReRouteConstants.RFLP_INSTANCE_RELATIONSHIPS;

	public ExpandUtil(final Context context, final InstRefCache cache) {
		this.context = context;
		this.cache = cache;
	}

	/**
	 * This implements an expansion algorithm that expects to be called depth first.
	 * If this forms a stack, this is just popping and pushing on the end of collections.
	 * It uses a local ENO-specific caching to cut down the amount of work for other routines.
	 * @param rootNode node under which the expanded path nodes are attached
	 * @param rootPid physical id of the object to expand
	 * @throws MatrixException
	 */
	public void expand( ImplementedRootNode rootNode , String rootPid) throws MatrixException {
		// Prepare Expand task
		ExpandParams params = ExpandParams.getParams().setGetFrom(true)
		.setRelPattern(String.join(",", instanceRels))
		.setDerivedTypes(true)
		.setRecurse((short)0)
		.setBusSelects(StringList.create( new String[] { "physicalid" , "logicalid"}))
		.setRelSelects(StringList.create( new String[] { "physicalid" , "logicalid"}));

		// Setup Parent data
		ReferenceInfo parent = cache.getReference(rootPid);
		// The walk starts at the root node with no path yet; currentPath stays null until the
		// first row is pushed.
		ImplementedAbstractNode currentNode = rootNode;
		ImplementedPathNode currentPath = null;

		// Expand and resolve
		BusinessObject comp = new BusinessObject(rootPid);
		// Recurse 0 expands all levels in one iterator; try-with-resources closes the iterator
		// before the finally closes the object.
		try (ExpansionIterator expItr = comp.getExpansionIterator(context, params);) {
			// Get data
			for (Iterator<RelationshipWithSelect> iterator = expItr.iterator(); iterator.hasNext();) {
				RelationshipWithSelect next = iterator.next();
				short level = next.getLevel();
				
				// Jump up the tree order to the assumed caller context
				while(currentNode.depth() > level) {
					// Restore the reference the climbed-to instance hangs under, so later rows at
					// this level get the right parent.
					parent = currentPath.instance.parent;
					currentNode = currentNode.getParent();
					currentPath = currentPath.getParentPath();
				}
				
				String instPid = next.getSelectData("physicalid");
				// The cache may already hold this instance from another expansion, so only the
				// fields still null are filled in below.
				InstanceInfo instance = cache.getInstance(instPid);

				// Fill in whatever the cached instance is still missing
				if( instance.parent == null) {
					instance.parent = parent;
				}
				if( instance.logicalid == null) {
					instance.setLogicalId(cache, next.getSelectData("logicalid"));
				}
				if( instance.child == null) {
					// The target of an instance relationship is the child reference it
					// instantiates.
					instance.child = cache.getReference(next.getTargetSelectData("physicalid"));
				}
				if( instance.child.logicalid == null) {
					instance.child.setLogicalId(cache, next.getTargetSelectData("logicalid"));
				}

				// Set data for the next traversal
				currentNode = currentPath =  currentNode.getPathNode(instance);
				// A row one level deeper hangs under the reference this instance instantiates.
				parent = instance.child;
			}
		} finally {
			comp.close(context);
		}
	}
}
