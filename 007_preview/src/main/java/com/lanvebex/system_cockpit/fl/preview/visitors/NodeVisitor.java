/*
 * Dispatches each visited node to the typed apply overload that matches it, checking Interface
 * before Occurrence and then Connection; a node of none of these types is ignored. Subclasses
 * implement the three apply methods.
 */
package com.lanvebex.system_cockpit.fl.preview.visitors;

import com.lanvebex.system_cockpit.fl.preview.model.Connection;
import com.lanvebex.system_cockpit.fl.preview.model.Interface;
import com.lanvebex.system_cockpit.fl.preview.model.Node;
import com.lanvebex.system_cockpit.fl.preview.model.Occurrence;

public abstract class NodeVisitor extends Visitor<Node>{

	public NodeVisitor(final TraversalMode traversalMode) {
		super(traversalMode);
	}
	
	@Override
	public void visit(final Node v) {
		if(v instanceof Interface)
			apply((Interface)v);
		else if(v instanceof Occurrence)
			apply((Occurrence)v);
		else if(v instanceof Connection)
			apply((Connection)v);
	}

	public abstract void apply(final Occurrence v);
	public abstract void apply(final Interface v);
	public abstract void apply(final Connection v);
}
