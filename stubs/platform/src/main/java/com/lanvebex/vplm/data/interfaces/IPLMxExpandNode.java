package com.lanvebex.vplm.data.interfaces;

import java.util.Enumeration;

/**
 * Stand-in for the host platform: a node of a modeler expand.
 */
public interface IPLMxExpandNode {

    Enumeration<IPLMxExpandNode> getChildren();

    String getPLMID();
}
