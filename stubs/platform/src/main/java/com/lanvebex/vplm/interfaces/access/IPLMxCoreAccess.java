package com.lanvebex.vplm.interfaces.access;

import java.util.List;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: the modeler's core access to PLM entities.
 */
public interface IPLMxCoreAccess {

    String[] convertM1IDinPLMID(String[] ids) throws PLMxModelerException;

    String[] convertPLMIDinUUID(List<String> plmIds) throws PLMxModelerException;

    PLMxStreamStorage getAssociatedStream(String plmId, String format) throws PLMxModelerException;

    PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, List<String> closure, boolean deeply) throws PLMxModelerException;

    PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean deeply) throws PLMxModelerException;

    PLMxJResultSet getProperties(String plmId) throws PLMxModelerException;

    PLMxJResultSet getProperties(String[] plmIds) throws PLMxModelerException;

    PLMxJResultSet getProperties(String[] plmIds, String custo) throws PLMxModelerException;

    PLMxJResultSet search(String query, boolean withChildren, int first, int count) throws PLMxModelerException;

    PLMxJResultSet searchRefOrRep(String query, boolean withChildren, int first, int count) throws PLMxModelerException;
}
