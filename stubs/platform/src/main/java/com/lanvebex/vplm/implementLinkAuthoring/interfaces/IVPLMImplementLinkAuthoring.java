package com.lanvebex.vplm.implementLinkAuthoring.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: implement link authoring.
 */
public interface IVPLMImplementLinkAuthoring {

    /** Deletes an implement link; answers the links that could not be deleted. */
    PLMxConnectionEntity[] deleteImplementLink(PLMxConnectionEntity link) throws PLMxModelerException;
}
