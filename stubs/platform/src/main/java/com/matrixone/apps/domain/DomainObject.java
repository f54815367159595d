/*
 * Writes reach the in-memory kernel directly, without the access or lock checks the host platform
 * applies before changing an object.
 */
package com.matrixone.apps.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import hoststub.Kernel;
import hoststub.Plm;
import hoststub.Select;
import matrix.db.Access;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: the application framework's business object, on the kernel store.
 */
public class DomainObject extends BusinessObject {

    public DomainObject() throws MatrixException {
        super(null);
    }

    public DomainObject(String id) throws MatrixException {
        super(id);
    }

    public static DomainObject newInstance(Context ctx) throws MatrixException {
        return new DomainObject();
    }

    public static DomainObject newInstance(Context ctx, String id) throws MatrixException {
        return new DomainObject(id);
    }

    public static DomainObject getObject(Context ctx, BusinessObject bo) throws MatrixException {
        return new DomainObject(bo.getObjectId());
    }

    public void setId(String id) {
        this.objectId = id;
    }

    /** The values of a select, joined by commas. */
    public String getInfo(Context ctx, String select) throws MatrixException {
        synchronized (Kernel.get()) {
            return String.join(",", Select.values(bus(), select));
        }
    }

    /** The first values of the selects, one map per object. */
    public static MapList getInfo(Context ctx, String[] ids, StringList selects) throws FrameworkException {
        MapList res = new MapList();
        synchronized (Kernel.get()) {
            for (String id : ids) {
                Map<String, String> row = new HashMap<>();
                try {
                    Kernel.Bus b = Kernel.get().bus(id);
                    for (String s : selects) {
                        List<String> v = Select.values(b, s);
                        row.put(s, v.isEmpty() ? "" : v.get(0));
                    }
                } catch (MatrixException e) {
                    throw new FrameworkException(e);
                }
                res.add(row);
            }
        }
        return res;
    }

    public String getAttributeValue(Context ctx, String name) throws MatrixException {
        return getAttributeValues(ctx, name).getValue();
    }

    public void setAttributeValue(Context ctx, String name, String value) throws MatrixException {
        Kernel.get().setAttribute(bus(), name, value);
    }

    public Policy getPolicy(Context ctx) throws MatrixException {
        return new Policy(bus().policy);
    }

    public String getRevision() throws MatrixException {
        return bus().revision;
    }

    /** The last revision of the object (same type and name), in the order the revisions were made. */
    public BusinessObject getLastRevision(Context ctx) throws MatrixException {
        Kernel.Bus b = bus();
        Kernel.Bus last = b;
        synchronized (Kernel.get()) {
            for (Kernel.Bus o : Kernel.get().objects.values()) if (o.type.equals(b.type) && o.name.equals(b.name)) last = o;
        }
        return new BusinessObject(last.id);
    }

    public Access getAccessMask(Context ctx) throws MatrixException {
        return new Access(checkAccess(ctx, (short) 0));
    }

    /** Opens the object; answers whether a transaction was active. */
    public boolean openObject(Context ctx) throws MatrixException {
        open(ctx);
        return ctx.isTransactionActive();
    }

    public void closeObject(Context ctx, boolean wasInTransaction) throws MatrixException {
        close(ctx);
    }

    /**
     * The vault argument is ignored, so every object stays in the kernel's default vault, unlike
     * the host platform, which creates the object in the named vault.
     */
    public void createObject(Context ctx, String type, String name, String revision, String policy, String vault) throws MatrixException {
        Kernel.Bus b = Kernel.get().createBus(ctx.getUser(), type, name == null ? Kernel.newPhysicalId() : name,
                revision == null ? "" : revision, policy);
        objectId = b.id;
    }

    /**
     * The objects related by the relationships (recursing to the given level, 0 for all), with the
     * level, the object selects and the connection selects ("sel[connection]" selects sel on the
     * connection). The filter expression keeps the connections that pass it (see Plm.passes).
     */
    public MapList getRelatedObjects(Context ctx, String relPattern, String typePattern, StringList busSelects, StringList relSelects,
            boolean getTo, boolean getFrom, short recurse, String busWhere, String relWhere, short limit, boolean checkHidden,
            boolean preventDuplicates, short pageSize, Object includeType, Object includeRel, Object includeMap, Object relKeyPrefix,
            String filter) throws MatrixException {
        // busWhere, relWhere, limit, checkHidden, preventDuplicates and pageSize are ignored in
        // this stub, so an object reached by several connections appears once per connection; the
        // host platform filters by the where clauses, caps the rows at the limit and drops
        // duplicates on request.
        MapList res = new MapList();
        synchronized (Kernel.get()) {
            related(bus(), 1, recurse <= 0 ? Integer.MAX_VALUE : recurse, relPattern, typePattern, busSelects, relSelects, getTo, getFrom,
                    filter, res, new ArrayList<>());
        }
        return res;
    }

    private static void related(Kernel.Bus bus, int level, int depth, String relPattern, String typePattern, StringList busSelects,
            StringList relSelects, boolean getTo, boolean getFrom, String filter, MapList res, List<Kernel.Bus> path) {
        path.add(bus);
        for (boolean from : new boolean[] {true, false}) {
            if (from ? !getFrom : !getTo) continue;
            for (Kernel.Rel r : Kernel.get().relsOf(bus, from)) {
                Kernel.Bus other = from ? r.to : r.from;
                if (!Select.relMatches(r.type, relPattern) || !Select.typeMatches(other.type, typePattern) || !Plm.passes(r, filter)) continue;
                Map<String, String> row = new HashMap<>();
                row.put("level", String.valueOf(level));
                for (String s : busSelects) row.put(s, String.join(",", Select.values(other, s)));
                for (String s : relSelects) row.put(s, String.join(",", Select.values(r, s.replace("[connection]", ""))));
                res.add(row);
                if (level < depth && !path.contains(other)) {
                    related(other, level + 1, depth, relPattern, typePattern, busSelects, relSelects, getTo, getFrom, filter, res, path);
                }
            }
        }
        path.remove(path.size() - 1);
    }
}
