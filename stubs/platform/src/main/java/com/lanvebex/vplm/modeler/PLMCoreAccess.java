package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import hoststub.Kernel;
import hoststub.Plm;

/**
 * Stand-in for the host platform: the core access modeler ("com.lanvebex.vplm.modeler.PLMCoreAccess")
 * on the kernel store.
 */
public class PLMCoreAccess implements IPLMxCoreAccess, IPLMCoreAbstractModeler {

    private final PLMCoreModelerSession session;

    public PLMCoreAccess(PLMCoreModelerSession session) {
        this.session = session;
    }

    @Override
    public String getModelerName() {
        return getClass().getName();
    }

    /** PLM ids of ids or physical ids; an unknown one fails. */
    @Override
    public String[] convertM1IDinPLMID(String[] ids) throws PLMxModelerException {
        String[] res = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Kernel.Item it = Plm.item(ids[i]);
            if (it == null) throw new PLMxModelerException("Object " + ids[i] + " does not exist", "convertM1IDinPLMID");
            res[i] = Plm.plmId(it);
        }
        return res;
    }

    @Override
    public String[] convertPLMIDinUUID(List<String> plmIds) {
        String[] res = new String[plmIds.size()];
        for (int i = 0; i < res.length; i++) res[i] = Plm.physicalIdOf(plmIds.get(i));
        return res;
    }

    /** The stream storage of a representation in a format (its files of that format), held yet or not. */
    @Override
    public PLMxStreamStorage getAssociatedStream(String plmId, String format) throws PLMxModelerException {
        Kernel.Item it = Plm.item(plmId);
        if (!(it instanceof Kernel.Bus)) throw new PLMxModelerException("Representation " + plmId + " does not exist", "getAssociatedStream");
        return new PLMxStreamStorage((Kernel.Bus) it, format);
    }

    @Override
    public PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, List<String> closure, boolean deeply) throws PLMxModelerException {
        return getChildrenInstances(reference, deeply);
    }

    /** The reference with its instances and representation instances loaded. */
    @Override
    public PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean deeply) throws PLMxModelerException {
        Kernel.Item it = Plm.item(reference.getPLMIdentifier());
        if (it == null) throw new PLMxModelerException("Reference " + reference.getPLMIdentifier() + " does not exist", "getChildrenInstances");
        return (PLMxReferenceEntity) Plm.entity(it, true);
    }

    @Override
    public PLMxJResultSet getProperties(String plmId) {
        return getProperties(new String[] {plmId});
    }

    @Override
    public PLMxJResultSet getProperties(String[] plmIds) {
        return new PLMxJResultSet(Plm.entities(plmIds, false));
    }

    @Override
    public PLMxJResultSet getProperties(String[] plmIds, String custo) {
        return getProperties(plmIds);
    }

    @Override
    public PLMxJResultSet search(String query, boolean withChildren, int first, int count) throws PLMxModelerException {
        return searchRefOrRep(query, withChildren, first, count);
    }

    /** PLMQL {@code SELECT ... FROM <type> T0 WHERE T0.PLMID IN [<plmid>,...];}: the entities of the listed PLM ids. */
    @Override
    public PLMxJResultSet searchRefOrRep(String query, boolean withChildren, int first, int count) throws PLMxModelerException {
        int start = query.indexOf("IN [");
        int end = query.lastIndexOf(']');
        if (!query.trim().toUpperCase().startsWith("SELECT ") || start < 0 || end < start) {
            throw new PLMxModelerException("Unsupported PLMQL query: " + query, "searchRefOrRep");
        }
        List<String> ids = new ArrayList<>();
        for (String id : query.substring(start + 4, end).split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        List<com.lanvebex.vplm.modeler.entity.PLMxEntityDef> rows = Plm.entities(ids.toArray(new String[0]), withChildren);
        if (first > 0) rows = rows.subList(Math.min(first, rows.size()), rows.size());
        if (count >= 0 && rows.size() > count) rows = rows.subList(0, count);
        return new PLMxJResultSet(rows.isEmpty() ? Collections.emptyList() : rows);
    }
}
