package hoststub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.template.IPLMConnectionTemplate;
import com.lanvebex.vplm.modeler.template.IPLMRefInstanceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMRepresentationTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

import hoststub.Kernel.Bus;
import hoststub.Kernel.Item;
import hoststub.Kernel.Rel;
import hoststub.Kernel.TypeDef;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in helper of the host platform's authoring modelers: the save side of the PLM view of the
 * kernel store (see {@link Plm}). Authoring writes to the store at once, so a modeler session has
 * nothing left to flush.
 * <p>
 * A new reference, representation or PLM connection is named by its PLM_ExternalID when that name is
 * free for its type (else by a new id), gets revision A and the automatic interfaces of its type
 * (interfaces with the property IPML.Automatic or Automatic "Yes" that name the type or an ancestor),
 * then the extensions of its template. A representation's streams are its files, one format a stream;
 * a representation instance is the first PLMCoreRepInstance relationship whose from-types hold the
 * reference's type, nearest ancestor first.
 */
public final class PlmAuthoring {

    public static final String SEMANTIC_RELATION = "SemanticRelation";

    private PlmAuthoring() {
    }

    private interface Write<T> {
        T run(Kernel k) throws MatrixException, PLMxModelerException;
    }

    /** Runs a change on the store; a kernel refusal becomes a modeler exception. */
    private static <T> T write(String origin, Write<T> w) throws PLMxModelerException {
        Kernel k = Kernel.get();
        synchronized (k) {
            try {
                return w.run(k);
            } catch (MatrixException e) {
                throw new PLMxModelerException(e.getMessage(), origin);
            }
        }
    }

    private static Item item(PLMxEntityDef e) throws PLMxModelerException {
        Item it = e == null ? null : Plm.item(e.getPLMIdentifier());
        if (it == null) throw new PLMxModelerException("Entity " + e + " does not exist", "item");
        return it;
    }

    private static Bus bus(PLMxEntityDef e) throws PLMxModelerException {
        Item it = item(e);
        if (!(it instanceof Bus)) throw new PLMxModelerException("Entity " + e + " is not a reference", "bus");
        return (Bus) it;
    }

    private static Map<String, TypeDef> kind(String type) {
        Kernel k = Kernel.get();
        return k.types.containsKey(type) ? k.types : k.relations;
    }

    /** The interfaces a new object or connection of the type gets: the automatic ones, then the extensions. */
    private static List<String> interfaces(String type, Collection<String> extensions) {
        Kernel k = Kernel.get();
        Map<String, TypeDef> kind = kind(type);
        List<String> res = new ArrayList<>();
        for (TypeDef itf : k.interfaces.values()) {
            boolean automatic = "Yes".equals(itf.properties.get("IPML.Automatic")) || "Yes".equals(itf.properties.get("Automatic"));
            for (TypeDef t : k.lineage(kind, type)) {
                if (automatic && (kind == k.types ? itf.types : itf.relations).contains(t.name) && !res.contains(itf.name)) res.add(itf.name);
            }
        }
        for (String e : extensions) if (!res.contains(e)) res.add(e);
        return res;
    }

    /** Whether an attribute (full or short name) belongs to the type, its automatic interfaces or the extensions. */
    private static boolean knows(String type, Collection<String> extensions, String attr) {
        for (String a : Kernel.get().attributesOf(kind(type), type, interfaces(type, extensions))) {
            if (a.equals(attr) || Kernel.shortName(a).equals(attr)) return true;
        }
        return false;
    }

    private static void fill(Kernel k, Item it, Template t) throws MatrixException {
        for (String itf : interfaces(t.type, t.extensions)) k.addInterface(it, itf);
        for (Map.Entry<String, String> a : t.attributes.entrySet()) k.setAttribute(it, a.getKey(), a.getValue());
    }

    /** A new object of the type, named by its external id when free. */
    private static Bus newBus(Kernel k, String user, String type, String externalId, String policy) throws MatrixException {
        String name = externalId != null && !externalId.isEmpty() && k.find(type, externalId, "A") == null ? externalId : k.newId();
        return k.createBus(user, type, name, "A", policy == null || policy.isEmpty() ? null : policy);
    }

    private static Bus create(Kernel k, String user, Template t) throws MatrixException {
        Bus b = newBus(k, user, t.type, t.attributes.get("PLM_ExternalID"), t.policy);
        fill(k, b, t);
        return b;
    }

    // ------------------------------------------------------------------ templates

    /** The template of an entity to create: its type, attributes, extensions, streams and owner. */
    public static final class Template implements IPLMReferenceTemplate, IPLMRefInstanceTemplate, IPLMConnectionTemplate,
            IPLMRepresentationTemplate {
        final String type;
        final String policy;
        final PLMxReferenceEntity owner;
        final Hashtable<String, String> attributes = new Hashtable<>();
        final List<String> extensions = new ArrayList<>();
        final List<PLMxByteData> streams = new ArrayList<>();

        public Template(String type, IPLMTemplateContext context, PLMxReferenceEntity owner, Hashtable<?, ?> attributes) throws PLMxModelerException {
            if (!Kernel.get().types.containsKey(type) && !Kernel.get().relations.containsKey(type)) {
                throw new PLMxModelerException("Type " + type + " does not exist", "template");
            }
            this.type = type;
            this.policy = context instanceof TemplateContext ? ((TemplateContext) context).policy : null;
            this.owner = owner;
            if (!setAttributes(attributes)) throw new PLMxModelerException("Attributes not on " + type + ": " + attributes.keySet(), "template");
        }

        @Override
        public void addExtension(String extension) throws PLMxModelerException {
            if (!Kernel.get().interfaces.containsKey(extension)) throw new PLMxModelerException("Interface " + extension + " does not exist", "addExtension");
            extensions.add(extension);
        }

        /** Takes the attributes when each is known to the type; false, taking none, otherwise. */
        @Override
        public boolean setAttributes(Hashtable attrs) {
            synchronized (Kernel.get()) {
                for (Object a : attrs.keySet()) if (!knows(type, extensions, String.valueOf(a))) return false;
            }
            for (Object a : attrs.keySet()) attributes.put(String.valueOf(a), String.valueOf(attrs.get(a)));
            return true;
        }

        @Override
        public void addDataStream(PLMxByteData data) {
            streams.add(data);
        }
    }

    /** The context templates are made in: the session's kernel context and the policy to use. */
    public static final class TemplateContext implements IPLMTemplateContext {
        private final Context context;
        private String policy;

        public TemplateContext(Context context) {
            this.context = context;
        }

        @Override
        public void close() {
        }

        @Override
        public Object getExecuteRuleCtx() {
            return context;
        }

        @Override
        public void setPolicy(String policy) {
            this.policy = policy;
        }
    }

    // ------------------------------------------------------------------ modelers

    /** What the authoring modelers share: their session, and the writes on the store. */
    public abstract static class Modeler implements IPLMCoreAbstractModeler {
        protected final PLMCoreModelerSession session;

        protected Modeler(PLMCoreModelerSession session) {
            this.session = session;
        }

        @Override
        public String getModelerName() {
            return getClass().getName();
        }

        public Context getContext() {
            return session.getContext();
        }

        private String user() {
            return session.getContext().getUser();
        }

        private static Template template(Object t) throws PLMxModelerException {
            if (!(t instanceof Template)) throw new PLMxModelerException("Not a template of the platform: " + t, "template");
            return (Template) t;
        }

        protected PLMxReferenceEntity reference(IPLMReferenceTemplate template) throws PLMxModelerException {
            Template t = template(template);
            return write("createReference", k -> (PLMxReferenceEntity) Plm.entity(create(k, user(), t), false));
        }

        protected PLMxRefInstanceEntity instance(PLMxReferenceEntity parent, PLMxReferenceEntity child, IPLMRefInstanceTemplate template)
                throws PLMxModelerException {
            Template t = template(template);
            return write("instantiate", k -> {
                Rel r = k.connect(user(), t.type, bus(parent), bus(child));
                fill(k, r, t);
                return (PLMxRefInstanceEntity) Plm.entity(r, false);
            });
        }

        /**
         * A PLM connection owned by the template's owner, with one semantic relation for each end: the
         * end entity (left out when it is the owner) followed by the path of its connection point.
         */
        protected PLMxConnectionEntity connection(PLMxEntityDef from, PLMxEntityDef[] fromPath, PLMxEntityDef to, PLMxEntityDef[] toPath,
                IPLMConnectionTemplate template) throws PLMxModelerException {
            Template t = template(template);
            return write("createConnection", k -> {
                Bus owner = bus(t.owner);
                Bus c = create(k, user(), t);
                k.connect(user(), Plm.OWNER, owner, c);
                PLMxEntityDef[][] ends = {{from}, fromPath, {to}, toPath};
                for (int i = 0; i < ends.length; i += 2) {
                    List<Item> path = new ArrayList<>();
                    if (item(ends[i][0]) != owner) path.add(item(ends[i][0]));
                    for (PLMxEntityDef e : ends[i + 1]) path.add(item(e));
                    k.addPath(c, SEMANTIC_RELATION, "", path);
                }
                return (PLMxConnectionEntity) Plm.entity(c, false);
            });
        }

        protected PLMxRepresentationEntity representation(PLMxReferenceEntity reference, IPLMRepresentationTemplate template)
                throws PLMxModelerException {
            Template t = template(template);
            return write("createRepresentation", k -> {
                Bus ref = bus(reference);
                Bus rep = create(k, user(), t);
                for (PLMxByteData d : t.streams) rep.files.computeIfAbsent(d.getName(), f -> new LinkedHashMap<>()).put(d.getName(), d.getData());
                k.connect(user(), repInstanceType(k, ref), ref, rep);
                return (PLMxRepresentationEntity) Plm.entity(rep, false);
            });
        }

        /** Deletes an entity; a reference goes with the PLM connections it owns and its representations. */
        protected void delete(PLMxEntityDef entity) throws PLMxModelerException {
            write("delete", k -> {
                Item it = item(entity);
                if (it instanceof Bus) {
                    for (Bus c : Plm.connections((Bus) it, null)) k.delete(c);
                    for (Rel r : Plm.repInstances((Bus) it)) k.delete(r.to);
                }
                k.delete(it);
                return null;
            });
        }
    }

    private static String repInstanceType(Kernel k, Bus ref) throws MatrixException {
        for (TypeDef t : k.lineage(k.types, ref.type)) {
            for (TypeDef r : k.relations.values()) {
                if (Plm.REP_INSTANCE.equals(Plm.coreType(k.relations, r.name)) && r.fromTypes.contains(t.name)) return r.name;
            }
        }
        throw new MatrixException("No representation instance from " + ref.type);
    }

    /** Sets attributes of an entity (full or short names), in the store and on the entity handed in. */
    public static void update(PLMxEntityDef entity, Map<String, String> attributes) throws PLMxModelerException {
        write("updateAttributes", k -> {
            Item it = item(entity);
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                k.setAttribute(it, a.getKey(), a.getValue());
                entity.getAttributes().put(Kernel.shortName(a.getKey()), a.getValue());
            }
            return null;
        });
    }

    /**
     * A copy of a reference under a new name (its PLM_ExternalID and V_Name), with copies of its
     * instances, which aggregate the same references; answers the copy's PLM id.
     */
    public static String clone(String user, PLMxEntityDef entity, String newName) throws PLMxModelerException {
        return write("clone", k -> {
            Bus src = bus(entity);
            Bus copy = newBus(k, user, src.type, newName, src.policy);
            copy.interfaces.addAll(src.interfaces);
            copy.attributes.putAll(src.attributes);
            for (String a : new String[] {"PLM_ExternalID", "V_Name"}) if (k.attributeKey(copy, a) != null) k.setAttribute(copy, a, newName);
            for (Rel r : Plm.instances(src)) {
                Rel inst = k.connect(user, r.type, copy, r.to);
                inst.interfaces.addAll(r.interfaces);
                inst.attributes.putAll(r.attributes);
            }
            return Plm.plmId(copy);
        });
    }
}
