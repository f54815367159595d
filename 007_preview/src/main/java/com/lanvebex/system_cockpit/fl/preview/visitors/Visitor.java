package com.lanvebex.system_cockpit.fl.preview.visitors;

/**
 * Implementation of the visitor pattern. Subclasses must implement
 * the visit method. The traversal mode determines the order in which
 * the tree is traversed (if applicable): NORMAL or REVERSED.
 */
public abstract class Visitor<T> {

    protected TraversalMode _traversalMode;

    /**
     * Order in which a tree walker should visit children; the visitor itself only stores and
     * reports it.
     */
    public enum TraversalMode {
        NORMAL, REVERSED
    }

    public Visitor(TraversalMode mode) {
        _traversalMode = mode;
    }

    /**
     * Called once per visited node; the traversal, not the visitor, decides which nodes and in
     * what order.
     */
    abstract public void visit(T node);

    public TraversalMode getTraversalMode() {
        return _traversalMode;
    }
}
