package com.lanvebex.vplm.data;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;

/**
 * Stand-in for the host platform: the result of a modeler expand, a tree of PLM ids.
 */
public class PLMxJExpandSet {

    private final IPLMxExpandNode root;

    public PLMxJExpandSet(IPLMxExpandNode root) {
        this.root = root;
    }

    public IPLMxExpandNode getRoot() {
        return root;
    }

    /** A node with its children. */
    public static IPLMxExpandNode node(String plmId, List<IPLMxExpandNode> children) {
        return new IPLMxExpandNode() {
            @Override
            public Enumeration<IPLMxExpandNode> getChildren() {
                return Collections.enumeration(children);
            }

            @Override
            public String getPLMID() {
                return plmId;
            }
        };
    }
}
