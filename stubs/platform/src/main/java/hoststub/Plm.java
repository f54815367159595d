package hoststub;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;

import hoststub.Kernel.Bus;
import hoststub.Kernel.ElementPath;
import hoststub.Kernel.Item;
import hoststub.Kernel.Rel;
import hoststub.Kernel.TypeDef;

/**
 * Stand-in helper of the host platform's modeler: the PLM view of the kernel store.
 * <p>
 * References, representations and PLM connections are business objects; instances and
 * representation instances are connections; a PLM connection hangs from its owner reference by a
 * {@value #OWNER} connection; semantic relations are the paths an object or connection owns.
 * The modeler kind of a type or relationship is the {@code CoreType} property of the schema, up its
 * lineage; types without one are plain business types ("CBPType").
 * A PLM id is {@code <type name>#<physical id>}, where the type name of a plain business object is
 * {@code Class/<type>} and that of a plain connection {@code RelationClass/<relationship>}.
 */
public final class Plm {

    public static final String OWNER = "VPLMrel/PLMConnection/V_Owner";
    public static final String CBP = "CBPType";
    public static final String REFERENCE = "PLMCoreReference";
    public static final String REP_REFERENCE = "PLMCoreRepReference";
    public static final String CONNECTION = "PLMConnection";
    public static final String INSTANCE = "PLMCoreInstance";
    public static final String REP_INSTANCE = "PLMCoreRepInstance";
    private static final String SEPARATOR = "#";

    private Plm() {
    }

    /** The CoreType property of a type or relationship, up its lineage; "CBPType" without one. */
    public static String coreType(Map<String, TypeDef> kind, String name) {
        for (TypeDef t : Kernel.get().lineage(kind, name)) {
            String core = t.properties.get("CoreType");
            if (core != null) return core;
        }
        return CBP;
    }

    public static String coreType(Item it) {
        Kernel k = Kernel.get();
        return coreType(it instanceof Bus ? k.types : k.relations, it.type);
    }

    /** The type name a PLM id carries. */
    public static String plmType(Item it) {
        if (!CBP.equals(coreType(it))) return it.type;
        return (it instanceof Bus ? "Class/" : "RelationClass/") + it.type;
    }

    public static String plmId(Item it) {
        return plmType(it) + SEPARATOR + it.physicalId;
    }

    /** The type part of a PLM id; empty when the text is no PLM id. */
    public static String typeOf(String plmId) {
        int i = plmId == null ? -1 : plmId.lastIndexOf(SEPARATOR);
        return i < 0 ? "" : plmId.substring(0, i);
    }

    /** The physical id part of a PLM id; the text itself when it is no PLM id. */
    public static String physicalIdOf(String plmId) {
        int i = plmId == null ? -1 : plmId.lastIndexOf(SEPARATOR);
        return i < 0 ? plmId : plmId.substring(i + 1);
    }

    /** The object or connection of a PLM id, id or physical id; null when unknown. */
    public static Item item(String id) {
        return Kernel.get().item(physicalIdOf(id));
    }

    // ------------------------------------------------------------------ navigation on the store

    private static List<Rel> rels(Bus b, boolean from, String core) {
        List<Rel> res = new ArrayList<>();
        for (Rel r : Kernel.get().relsOf(b, from)) if (core.equals(coreType(r))) res.add(r);
        return res;
    }

    /** The instances under a reference. */
    public static List<Rel> instances(Bus ref) {
        return rels(ref, true, INSTANCE);
    }

    /** The instances of a reference in other references (its uses). */
    public static List<Rel> usages(Bus ref) {
        return rels(ref, false, INSTANCE);
    }

    public static List<Rel> repInstances(Bus ref) {
        return rels(ref, true, REP_INSTANCE);
    }

    /** The PLM connections a reference owns, of the given type or its subtypes. */
    public static List<Bus> connections(Bus ref, String type) {
        Kernel k = Kernel.get();
        List<Bus> res = new ArrayList<>();
        for (Rel r : k.relsOf(ref, true)) {
            if (r.type.equals(OWNER) && (type == null || k.isKindOf(k.types, r.to.type, type))) res.add(r.to);
        }
        return res;
    }

    /** The owner reference of a PLM connection; null when it has none. */
    public static Bus owner(Bus connection) {
        for (Rel r : Kernel.get().relsOf(connection, false)) if (r.type.equals(OWNER)) return r.from;
        return null;
    }

    // ------------------------------------------------------------------ entities

    /** The attributes as the modeler gives them: short names, and the name of an object. */
    public static Hashtable<String, Object> attributes(Item it) {
        Hashtable<String, Object> res = new Hashtable<>();
        for (Map.Entry<String, String> e : it.attributes.entrySet()) res.put(Kernel.shortName(e.getKey()), e.getValue());
        if (it instanceof Bus) res.put("name", ((Bus) it).name);
        return res;
    }

    /** The modeler entity of an object or connection, with its instances loaded or not. */
    public static PLMxEntityDef entity(Item it, boolean withChildren) {
        synchronized (Kernel.get()) {
            String core = coreType(it);
            String id = plmId(it);
            Hashtable<String, Object> attrs = attributes(it);
            switch (core) {
                case REFERENCE: {
                    if (!withChildren) return new PLMxReferenceEntity(id, it.type, attrs, null, null);
                    List<PLMxRefInstanceEntity> insts = new ArrayList<>();
                    for (Rel r : instances((Bus) it)) insts.add((PLMxRefInstanceEntity) entity(r, false));
                    List<PLMxRepInstanceEntity> reps = new ArrayList<>();
                    for (Rel r : repInstances((Bus) it)) reps.add((PLMxRepInstanceEntity) entity(r, false));
                    return new PLMxReferenceEntity(id, it.type, attrs, insts.toArray(new PLMxRefInstanceEntity[0]),
                            reps.toArray(new PLMxRepInstanceEntity[0]));
                }
                case REP_REFERENCE:
                    return new PLMxRepresentationEntity(id, it.type, attrs);
                case CONNECTION: {
                    Bus owner = owner((Bus) it);
                    return new PLMxConnectionEntity(id, it.type, attrs, owner == null ? null : plmId(owner));
                }
                case INSTANCE:
                    return new PLMxRefInstanceEntity(id, it.type, attrs, plmId(((Rel) it).to));
                case REP_INSTANCE:
                    return new PLMxRepInstanceEntity(id, it.type, attrs, plmId(((Rel) it).to));
                default:
                    return new PLMxEntityDef(id, it.type, attrs);
            }
        }
    }

    /** The semantic relations of an object or connection: its SemanticRelation paths. */
    public static PLMxSemanticRelation[] relations(String plmId) {
        synchronized (Kernel.get()) {
            Item it = item(plmId);
            List<PLMxSemanticRelation> res = new ArrayList<>();
            if (it != null) {
                for (ElementPath p : it.paths) {
                    if (!p.type.equals("SemanticRelation")) continue;
                    List<PLMxEntityDef> path = new ArrayList<>();
                    for (Item e : p.elements) path.add(entity(e, false));
                    res.add(new PLMxSemanticRelation(p.id, p.role, path.toArray(new PLMxEntityDef[0])));
                }
            }
            return res.toArray(new PLMxSemanticRelation[0]);
        }
    }

    /** The modeler entities of PLM ids, ids or physical ids; unknown ones are left out. */
    public static List<PLMxEntityDef> entities(String[] ids, boolean withChildren) {
        synchronized (Kernel.get()) {
            List<PLMxEntityDef> res = new ArrayList<>();
            for (String id : ids) {
                Item it = item(id);
                if (it != null) res.add(entity(it, withChildren));
            }
            return res;
        }
    }

    /** The PLM connections of a kind that a reference owns, as entities. */
    public static PLMxConnectionEntity[] connectionEntities(String refPlmId, String type) {
        synchronized (Kernel.get()) {
            Item ref = item(refPlmId);
            List<PLMxConnectionEntity> res = new ArrayList<>();
            if (ref instanceof Bus) {
                for (Bus c : connections((Bus) ref, type)) res.add((PLMxConnectionEntity) entity(c, false));
            }
            return res.toArray(new PLMxConnectionEntity[0]);
        }
    }

    /** Where a reference is used: the references that instantiate it, down to the given depth. */
    public static PLMxJExpandSet whereUsed(String plmId, int depth) {
        synchronized (Kernel.get()) {
            Item it = item(plmId);
            if (!(it instanceof Bus)) return new PLMxJExpandSet(null);
            return new PLMxJExpandSet(usedIn((Bus) it, depth, new ArrayList<>()));
        }
    }

    private static IPLMxExpandNode usedIn(Bus ref, int depth, List<Bus> seen) {
        List<IPLMxExpandNode> children = new ArrayList<>();
        seen.add(ref);
        if (depth > 0) {
            for (Rel r : usages(ref)) {
                if (!seen.contains(r.from)) children.add(usedIn(r.from, depth - 1, seen));
            }
        }
        seen.remove(ref);
        return PLMxJExpandSet.node(plmId(ref), children);
    }

    /**
     * Whether an instance passes a configuration filter. A filter is the list of the selected option
     * names, separated by '|' (an empty filter keeps everything); an instance's effectivity is an
     * expression naming options as {@code Name="option"}: the instance passes when it has none, or
     * when it names a selected option.
     */
    public static boolean passes(Rel instance, String filter) {
        String expr = "";
        for (Map.Entry<String, String> e : instance.attributes.entrySet()) {
            if (Kernel.shortName(e.getKey()).equals(EFFECTIVITY)) expr = e.getValue();
        }
        if (filter == null || filter.trim().isEmpty() || expr.isEmpty()) return true;
        for (String option : filter.split("\\|")) {
            if (!option.trim().isEmpty() && expr.contains("Name=\"" + option.trim() + "\"")) return true;
        }
        return false;
    }

    /** The short name of the instance attribute that holds the effectivity expression. */
    public static final String EFFECTIVITY = "V_EffectivityExpression";
}
