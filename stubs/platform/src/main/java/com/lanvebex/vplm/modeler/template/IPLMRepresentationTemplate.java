package com.lanvebex.vplm.modeler.template;

import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: the template of a representation to create, with its streams.
 */
public interface IPLMRepresentationTemplate extends IPLMEntityTemplate {

    void addDataStream(PLMxByteData data) throws PLMxModelerException;
}
