/*
 * Nothing survives a restart: each JVM rebuilds the store and reissues the same ids, whereas the
 * host platform keeps its data in a database. Writes here check that names exist and that objects
 * are unique, but not access rights, locks or the schema's type rules, which the host platform
 * enforces.
 */
package hoststub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform's kernel: the one in-memory store behind every host stand-in.
 * It holds persons, the schema, business objects, connections, pages and cross-service links.
 * Schema and persons come from the data file {@code host-schema.txt}; the MQL script named by the
 * system property {@code hoststub.seed} (or environment variable {@code HOSTSTUB_SEED}) is run at start.
 */
public final class Kernel {

    public static class Person {
        public String name;
        public String password;
        public List<String> contexts = new ArrayList<>();
        public String defaultContext = "";
    }

    /** A type, relationship or interface of the schema. */
    public static class TypeDef {
        public String kind;
        public String name;
        public String parent = "";
        public String pkg = "";
        public List<String> attributes = new ArrayList<>();
        public List<String> types = new ArrayList<>();
        public List<String> relations = new ArrayList<>();
        public List<String> policies = new ArrayList<>();
        public List<String> fromTypes = new ArrayList<>();
        public List<String> toTypes = new ArrayList<>();
        public Map<String, String> properties = new LinkedHashMap<>();
        public boolean hidden;
    }

    public static class AttrDef {
        public String name;
        public String type = "string";
        public String owner = "";
        public String defaultValue = "";
        public Map<String, String> properties = new LinkedHashMap<>();
    }

    public static class PolicyDef {
        public String name;
        public String majorSequence = "";
        public String minorSequence = "";
        public String delimiter = "";
        public List<String> states = new ArrayList<>();
        public List<String> types = new ArrayList<>();
        public boolean hidden;
    }

    /** What business objects and connections share. */
    public static class Item {
        public String id;
        public String physicalId;
        public String type;
        public Map<String, String> attributes = new LinkedHashMap<>();
        public List<String> interfaces = new ArrayList<>();
        public String owner = "";
        public String originated = "";
        public String modified = "";
        /** The paths this object or connection owns (semantic relations), in creation order. */
        public List<ElementPath> paths = new ArrayList<>();
    }

    public static class Bus extends Item {
        public String name;
        public String revision;
        public String policy = "";
        public String current = "";
        public String vault = "vplm";
        public String description = "";
        public String organization = "";
        public String project = "";
        public String lockedBy = "";
        /** format name → file name → content */
        public Map<String, Map<String, byte[]>> files = new LinkedHashMap<>();
    }

    public static class Rel extends Item {
        public Bus from;
        public Bus to;
        /** The connection this one points to, for a connection to a connection; {@code to} is then that connection's to-object. */
        public Rel toRel;
    }

    /** A path owned by an object or connection: a typed, ordered list of elements (objects or connections). */
    public static class ElementPath {
        public int id;
        public String type;
        public String role = "";
        public Item owner;
        public List<Item> elements = new ArrayList<>();
    }

    public static class Link {
        public String id;
        public String type = "";
        public Bus owner;
        public String uri = "";
        public String service = "";
        public String appdata = "";
        public String oid = "";
        public String key = "";
    }

    private static Kernel instance;

    public final Map<String, Person> persons = new LinkedHashMap<>();
    public final Map<String, TypeDef> types = new LinkedHashMap<>();
    public final Map<String, TypeDef> relations = new LinkedHashMap<>();
    public final Map<String, TypeDef> interfaces = new LinkedHashMap<>();
    public final Map<String, AttrDef> attributes = new LinkedHashMap<>();
    public final Map<String, PolicyDef> policies = new LinkedHashMap<>();
    public final Map<String, String> programs = new LinkedHashMap<>();
    public final Map<String, Bus> objects = new LinkedHashMap<>();
    public final Map<String, Rel> connections = new LinkedHashMap<>();
    public final Map<String, String> pages = new LinkedHashMap<>();
    public final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, Item> byPhysicalId = new LinkedHashMap<>();
    private long counter = 1000;
    private int pathCounter;

    public static synchronized Kernel get() {
        if (instance == null) {
            instance = new Kernel();
            instance.seed();
        }
        return instance;
    }

    private Kernel() {
        try (InputStream in = Kernel.class.getResourceAsStream("/host-schema.txt")) {
            loadSchema(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("host-schema.txt: " + e.getMessage(), e);
        }
    }

    private void seed() {
        String seed = System.getProperty("hoststub.seed", System.getenv("HOSTSTUB_SEED"));
        if (seed != null && !seed.isEmpty()) {
            try {
                runScript(Files.readString(Path.of(seed)), "creator");
            } catch (IOException | MatrixException e) {
                throw new IllegalStateException("seed " + seed + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs an MQL script as the given user: one command per ';'-terminated statement, '#' lines are comments.
     */
    public synchronized void runScript(String script, String user) throws MatrixException {
        // A statement ends only where a line's trimmed text ends in ';', so a quoted value that
        // has a ';' at a line end is split into two commands, whereas the host platform's MQL
        // reader treats a ';' inside quotes as text.
        StringBuilder cmd = new StringBuilder();
        for (String line : script.split("\n")) {
            if (line.trim().startsWith("#")) continue;
            cmd.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                Mql.run(user, cmd.toString());
                cmd.setLength(0);
            }
        }
        if (!cmd.toString().trim().isEmpty()) Mql.run(user, cmd.toString());
    }

    // ------------------------------------------------------------------ schema file

    /**
     * Reads lines {@code kind|name|field=value|...}; list values are comma separated, properties
     * {@code key:value} pairs separated by ';'.
     */
    private void loadSchema(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> f = new LinkedHashMap<>();
            for (int i = 2; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                f.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            String kind = parts[0].trim();
            String name = parts[1].trim();
            switch (kind) {
                case "person": {
                    Person p = new Person();
                    p.name = name;
                    p.password = f.getOrDefault("password", "");
                    p.contexts.addAll(list(f.get("contexts")));
                    p.defaultContext = f.getOrDefault("default", "");
                    persons.put(name, p);
                    break;
                }
                case "attribute": {
                    AttrDef a = new AttrDef();
                    a.name = name;
                    a.type = f.getOrDefault("type", "string");
                    a.owner = f.getOrDefault("owner", "");
                    a.defaultValue = f.getOrDefault("default", "");
                    for (String prop : f.getOrDefault("properties", "").split(";")) {
                        if (prop.isEmpty()) continue;
                        int eq = prop.indexOf(':');
                        a.properties.put(prop.substring(0, eq), prop.substring(eq + 1));
                    }
                    attributes.put(name, a);
                    break;
                }
                case "policy": {
                    PolicyDef p = new PolicyDef();
                    p.name = name;
                    p.majorSequence = f.getOrDefault("major", "");
                    p.minorSequence = f.getOrDefault("minor", "");
                    p.delimiter = f.getOrDefault("delimiter", "");
                    p.states.addAll(list(f.get("states")));
                    p.types.addAll(list(f.get("types")));
                    p.hidden = Boolean.parseBoolean(f.get("hidden"));
                    policies.put(name, p);
                    break;
                }
                case "program":
                    programs.put(name, f.getOrDefault("code", ""));
                    break;
                default: {
                    TypeDef t = new TypeDef();
                    t.kind = kind;
                    t.name = name;
                    t.parent = f.getOrDefault("parent", "");
                    t.pkg = f.getOrDefault("package", "");
                    t.attributes.addAll(list(f.get("attributes")));
                    t.types.addAll(list(f.get("types")));
                    t.relations.addAll(list(f.get("relationships")));
                    t.fromTypes.addAll(list(f.get("from")));
                    t.toTypes.addAll(list(f.get("to")));
                    t.hidden = Boolean.parseBoolean(f.get("hidden"));
                    for (String prop : f.getOrDefault("properties", "").split(";")) {
                        if (prop.isEmpty()) continue;
                        int eq = prop.indexOf(':');
                        t.properties.put(prop.substring(0, eq), prop.substring(eq + 1));
                    }
                    schema(kind).put(name, t);
                }
            }
        }
        for (PolicyDef p : policies.values()) {
            for (String t : p.types) {
                TypeDef type = types.get(t);
                if (type != null) type.policies.add(p.name);
            }
        }
    }

    private static List<String> list(String value) {
        if (value == null || value.isEmpty()) return Collections.emptyList();
        List<String> res = new ArrayList<>();
        for (String v : value.split(",")) res.add(v.trim());
        return res;
    }

    /** The map of types, relationships or interfaces for the MQL admin keyword. */
    public Map<String, TypeDef> schema(String kind) {
        switch (kind) {
            case "type": return types;
            case "relationship": case "rel": case "relation": case "connection": return relations;
            case "interface": return interfaces;
            default: return null;
        }
    }

    /** The type and its ancestors, nearest first. */
    public List<TypeDef> lineage(Map<String, TypeDef> kind, String name) {
        List<TypeDef> res = new ArrayList<>();
        for (TypeDef t = kind.get(name); t != null && !res.contains(t); t = kind.get(t.parent)) res.add(t);
        return res;
    }

    public boolean isKindOf(Map<String, TypeDef> kind, String name, String ancestor) {
        for (TypeDef t : lineage(kind, name)) if (t.name.equals(ancestor)) return true;
        return false;
    }

    /** Attributes of a type or relationship, inherited ones included, then those of the given interfaces. */
    public List<String> attributesOf(Map<String, TypeDef> kind, String name, Collection<String> itfs) {
        List<String> res = new ArrayList<>();
        List<TypeDef> chain = lineage(kind, name);
        Collections.reverse(chain);
        for (TypeDef t : chain) for (String a : t.attributes) if (!res.contains(a)) res.add(a);
        for (String itf : itfs) for (TypeDef t : lineage(interfaces, itf)) for (String a : t.attributes) if (!res.contains(a)) res.add(a);
        return res;
    }

    public List<String> children(Map<String, TypeDef> kind, String name) {
        List<String> res = new ArrayList<>();
        for (TypeDef t : kind.values()) if (t.parent.equals(name)) res.add(t.name);
        return res;
    }

    // ------------------------------------------------------------------ instances

    public synchronized String newId() {
        // Ids come from a counter that restarts at 1000 on every run, so the first object of each
        // run gets 20456.31337.0.1001 and counter 10000 gives 20456.31337.1.0; the host platform's
        // ids come from its database and stay unique across restarts.
        counter++;
        return "20456.31337." + (counter / 10000) + "." + (counter % 10000);
    }

    public static String newPhysicalId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** Business object or connection by id or physical id; null when unknown. */
    public synchronized Item item(String id) {
        if (id == null) return null;
        Item res = objects.get(id);
        if (res == null) res = connections.get(id);
        if (res == null) res = byPhysicalId.get(id);
        return res;
    }

    public synchronized Bus bus(String id) throws MatrixException {
        Item it = item(id);
        if (!(it instanceof Bus)) throw new MatrixException("Business object '" + id + "' does not exist");
        return (Bus) it;
    }

    public synchronized Rel rel(String id) throws MatrixException {
        Item it = item(id);
        if (!(it instanceof Rel)) throw new MatrixException("Connection '" + id + "' does not exist");
        return (Rel) it;
    }

    public synchronized Bus find(String type, String name, String revision) {
        for (Bus b : objects.values()) {
            if (b.type.equals(type) && b.name.equals(name) && b.revision.equals(revision)) return b;
        }
        return null;
    }

    /** The versions of an object: the objects of its type and name, oldest first. */
    public synchronized List<Bus> versions(Bus bus) {
        List<Bus> res = new ArrayList<>();
        for (Bus b : objects.values()) if (b.type.equals(bus.type) && b.name.equals(bus.name)) res.add(b);
        return res;
    }

    /** The logical id: the versions of an object share the physical id of the oldest; a connection has its own. */
    public synchronized String logicalId(Item item) {
        return item instanceof Bus ? versions((Bus) item).get(0).physicalId : item.physicalId;
    }

    /**
     * Only the type's existence and the uniqueness of type, name and revision are checked; the
     * user's access and whether the chosen policy governs the type are not tested, though the host
     * platform enforces both.
     */
    public synchronized Bus createBus(String user, String type, String name, String revision, String policy) throws MatrixException {
        if (!types.containsKey(type)) throw new MatrixException("Type '" + type + "' does not exist");
        if (find(type, name, revision) != null) {
            throw new MatrixException("Business object '" + type + " " + name + " " + revision + "' already exists");
        }
        Bus b = new Bus();
        b.id = newId();
        b.physicalId = newPhysicalId();
        b.type = type;
        b.name = name;
        b.revision = revision;
        TypeDef td = types.get(type);
        List<String> typePolicies = new ArrayList<>();
        for (TypeDef t : lineage(types, type)) typePolicies.addAll(t.policies);
        b.policy = policy != null ? policy : typePolicies.isEmpty() ? "" : typePolicies.get(0);
        PolicyDef pd = policies.get(b.policy);
        if (policy != null && pd == null) throw new MatrixException("Policy '" + policy + "' does not exist");
        b.current = pd == null || pd.states.isEmpty() ? "" : pd.states.get(0);
        b.owner = user;
        b.originated = b.modified = java.time.Instant.now().toString();
        for (String a : attributesOf(types, td.name, b.interfaces)) b.attributes.put(a, defaultValue(a));
        objects.put(b.id, b);
        byPhysicalId.put(b.physicalId, b);
        return b;
    }

    /**
     * The relationship's from and to type lists are not checked, so any two objects can be
     * connected, unlike the host platform, which rejects ends whose types the relationship does
     * not allow.
     */
    public synchronized Rel connect(String user, String type, Bus from, Bus to) throws MatrixException {
        if (!relations.containsKey(type)) throw new MatrixException("Relationship '" + type + "' does not exist");
        Rel r = new Rel();
        r.id = newId();
        r.physicalId = newPhysicalId();
        r.type = type;
        r.from = from;
        r.to = to;
        r.owner = user;
        r.originated = r.modified = java.time.Instant.now().toString();
        for (String a : attributesOf(relations, type, r.interfaces)) r.attributes.put(a, defaultValue(a));
        connections.put(r.id, r);
        byPhysicalId.put(r.physicalId, r);
        return r;
    }

    /** A connection from an object to another connection. */
    public synchronized Rel connectToRel(String user, String type, Bus from, Rel toRel) throws MatrixException {
        Rel r = connect(user, type, from, toRel.to);
        r.toRel = toRel;
        return r;
    }

    /** Adds a path of the given type to its owner. */
    public synchronized ElementPath addPath(Item owner, String type, String role, List<Item> elements) {
        ElementPath p = new ElementPath();
        p.id = ++pathCounter;
        p.type = type;
        p.role = role == null ? "" : role;
        p.owner = owner;
        p.elements.addAll(elements);
        owner.paths.add(p);
        return p;
    }

    private String defaultValue(String attr) {
        AttrDef a = attributes.get(attr);
        return a == null ? "" : a.defaultValue;
    }

    /** Deletes a business object with its connections, or a connection. */
    public synchronized void delete(Item item) {
        if (item instanceof Bus) {
            for (Rel r : new ArrayList<>(connections.values())) {
                if (r.from == item || r.to == item) delete(r);
            }
            objects.remove(item.id);
            links.values().removeIf(l -> l.owner == item);
        } else {
            connections.remove(item.id);
            for (Rel r : new ArrayList<>(connections.values())) {
                if (r.toRel == item) delete(r);
            }
        }
        byPhysicalId.remove(item.physicalId);
    }

    public synchronized List<Rel> relsOf(Bus b, boolean from) {
        List<Rel> res = new ArrayList<>();
        for (Rel r : connections.values()) if ((from ? r.from : r.to) == b) res.add(r);
        return res;
    }

    /** Adds an interface to an object or connection, with the interface's attributes. */
    public synchronized void addInterface(Item item, String itf) throws MatrixException {
        // The interface's list of allowed types is not consulted, so any interface can be added to
        // any object or connection, which the host platform would refuse.
        if (!interfaces.containsKey(itf)) throw new MatrixException("Interface '" + itf + "' does not exist");
        if (!item.interfaces.contains(itf)) item.interfaces.add(itf);
        for (TypeDef t : lineage(interfaces, itf)) {
            for (String a : t.attributes) item.attributes.putIfAbsent(a, defaultValue(a));
        }
    }

    /** Sets an attribute, also known by its short name after the last '.' or '/'. */
    public synchronized void setAttribute(Item item, String attr, String value) throws MatrixException {
        // The value is stored as given, without the checks against the attribute's type or a lock
        // held by another user that the host platform makes.
        String key = attributeKey(item, attr);
        if (key == null) throw new MatrixException("Attribute '" + attr + "' is not defined on '" + item.type + "'");
        item.attributes.put(key, value);
        item.modified = java.time.Instant.now().toString();
    }

    public String attributeKey(Item item, String attr) {
        if (item.attributes.containsKey(attr)) return attr;
        for (String k : item.attributes.keySet()) {
            if (shortName(k).equals(attr)) return k;
        }
        return null;
    }

    public static String shortName(String attr) {
        int i = Math.max(attr.lastIndexOf('.'), attr.lastIndexOf('/'));
        return attr.substring(i + 1);
    }

    public Person person(String name) {
        return persons.get(name);
    }

    public static List<String> listOf(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
