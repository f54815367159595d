package com.lanvebex.vplm.modeler.template;

import java.util.Hashtable;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: the template of an entity to create.
 */
public interface IPLMEntityTemplate {

    void addExtension(String extension) throws PLMxModelerException;

    boolean setAttributes(Hashtable attributes) throws PLMxModelerException;
}
