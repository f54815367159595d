/*
 * Renders each valid model node into one preview entry given at construction, and logs and skips
 * nodes that report themselves invalid; what drives the traversal is decided outside this class.
 */
package com.lanvebex.system_cockpit.fl.preview.visitors;

import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.model.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A visitor that visits all nodes in a model tree and asks each to render.
 */
public class RenderVisitor extends Visitor<Node> {

    /**
     * Shared render target that every valid node of the traversal draws into.
     */
    protected PreviewIEntry entry;

    public static final Logger LOGGER = Logger.getLogger("com.lanvebex.system_cockpit");

    public RenderVisitor(PreviewIEntry entry) {
        super(TraversalMode.NORMAL);
        this.entry = entry;
    }

    @Override
    public void visit(Node node) {
        if (node.isValid()) {
            node.render(entry);
        } else {
            // An invalid node is only logged at INFO, so visiting it does not throw.
            LOGGER.log(Level.INFO,
                       getClass().getSimpleName() + ": " + 
                       node.getClass().getSimpleName() + " " + 
                       node.getId() + " is invalid.");
        }
    }
}
