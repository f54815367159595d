package com.lanvebex.vplm.modelerBaseAuthoring.interfaces;

import java.util.Map;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: changes the attributes of entities.
 */
public interface IVPLMAttributesManagement {

    void updateAttributes(PLMxEntityDef entity, Map<String, String> attributes) throws MatrixException, PLMxModelerException;
}
