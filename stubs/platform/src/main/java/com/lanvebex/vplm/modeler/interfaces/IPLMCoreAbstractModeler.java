package com.lanvebex.vplm.modeler.interfaces;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: what every modeler is.
 */
public interface IPLMCoreAbstractModeler {

    String getModelerName() throws PLMxModelerException;
}
