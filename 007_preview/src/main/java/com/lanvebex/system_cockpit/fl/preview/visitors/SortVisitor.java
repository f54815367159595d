package com.lanvebex.system_cockpit.fl.preview.visitors;

import com.lanvebex.system_cockpit.fl.preview.model.Node;

/**
 * Visitor that sorts the children of all visited nodes.
 */
public class SortVisitor extends Visitor<Node> {
    public SortVisitor() {
        super(TraversalMode.NORMAL);
    }

    /**
     * Sorts only this node's direct children; the traversal applies it to every visited node in
     * turn.
     */
    @Override
    public void visit(Node node) {
        node.sortChildren();
    }
}
