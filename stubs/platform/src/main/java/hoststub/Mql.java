/*
 * Interprets MQL command strings against the in-memory Kernel store, holding the Kernel's lock for
 * the whole command. run splits the command into tokens, replacing each $N with the Nth parameter,
 * keeping bracketed select expressions whole and stopping at the first ';' outside brackets.
 * execute then dispatches on the verb. Writers change the Kernel's objects, connections, pages,
 * paths and links. Readers collect matching records and format them through Output as indented
 * text, fields joined by a dump separator, or nested tcl braces. expand walks connections
 * recursively and skips any object already on the current path.
 */
package hoststub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hoststub.Kernel.Bus;
import hoststub.Kernel.ElementPath;
import hoststub.Kernel.Item;
import hoststub.Kernel.Link;
import hoststub.Kernel.Rel;
import hoststub.Kernel.TypeDef;
import matrix.util.MatrixException;

/**
 * Stand-in helper of the host platform's kernel: the one MQL interpreter behind every MQL entry point.
 * It reads the command forms the code issues, with {@code $N} parameters, evaluates selects on the store
 * and lays the output out as plain text, {@code dump SEP} or {@code tcl}.
 */
public final class Mql {

    private static final List<String> CLAUSES = Arrays.asList("select", "dump", "tcl", "where", "recurse",
            "from", "to", "relationship", "rel", "type", "limit", "recordseparator", "terse");

    /** The words that end a select list. */
    private static final List<String> SELECT_END = Arrays.asList("select", "dump", "tcl", "where");

    private final String user;
    private final List<String> tokens;
    private final String command;
    private int pos;

    private Mql(String user, String command, String[] params) throws MatrixException {
        this.user = user;
        this.command = command;
        this.tokens = tokenize(command, params);
    }

    /** Runs one MQL command as the given user. */
    public static String run(String user, String command, String... params) throws MatrixException {
        synchronized (Kernel.get()) {
            return new Mql(user, command, params == null ? new String[0] : params).execute();
        }
    }

    // ------------------------------------------------------------------ tokens

    private static List<String> tokenize(String cmd, String[] params) throws MatrixException {
        List<String> res = new ArrayList<>();
        int i = 0;
        String s = cmd;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == ';') break;
            StringBuilder sb = new StringBuilder();
            if (c == '"' || c == '\'') {
                i++;
                while (i < s.length() && s.charAt(i) != c) sb.append(s.charAt(i++));
                i++;
            } else {
                int depth = 0;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '[') depth++;
                    if (d == ']') depth--;
                    if (depth == 0 && (Character.isWhitespace(d) || d == ';')) break;
                    sb.append(d);
                    i++;
                }
            }
            String t = sb.toString();
            if (t.matches("\\$\\d+")) {
                int n = Integer.parseInt(t.substring(1));
                if (n < 1 || n > params.length) throw new MatrixException("Parameter " + t + " missing in: " + cmd);
                t = params[n - 1];
            }
            res.add(t);
        }
        return res;
    }

    private boolean more() {
        return pos < tokens.size();
    }

    private String peek() {
        return more() ? tokens.get(pos) : "";
    }

    private boolean accept(String... words) {
        for (String w : words) {
            if (more() && tokens.get(pos).equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private String next() throws MatrixException {
        if (!more()) throw unknown();
        return tokens.get(pos++);
    }

    private MatrixException unknown() {
        return new MatrixException("Unknown or invalid MQL command: " + command.trim());
    }

    // ------------------------------------------------------------------ commands

    private String execute() throws MatrixException {
        Kernel k = Kernel.get();
        accept("escape");
        String verb = next().toLowerCase();
        switch (verb) {
            case "print": return print();
            case "list": return list();
            case "temp": if (!accept("query")) throw unknown(); return tempQuery();
            case "query": return query();
            case "expand": if (!accept("bus", "businessobject")) throw unknown(); return expand();
            case "add": return add();
            case "mod": case "modify": return modify();
            case "connect": {
                if (!accept("bus", "businessobject")) throw unknown();
                Bus a = busRef();
                accept("relationship", "rel");
                String relType = next();
                boolean to = accept("to");
                if (!to && !accept("from")) throw unknown();
                Bus b = busRef();
                Rel r = to ? k.connect(user, relType, a, b) : k.connect(user, relType, b, a);
                setValues(r);
                return "";
            }
            case "disconnect": {
                if (!accept("bus", "businessobject")) throw unknown();
                Bus a = busRef();
                accept("relationship", "rel");
                String relType = next();
                boolean to = accept("to");
                if (!to && !accept("from")) throw unknown();
                Bus b = busRef();
                Rel found = null;
                for (Rel r : k.connections.values()) {
                    if (r.type.equals(relType) && (to ? r.from == a && r.to == b : r.from == b && r.to == a)) found = r;
                }
                if (found == null) throw new MatrixException("Business objects are not connected with '" + relType + "'");
                k.delete(found);
                return "";
            }
            case "del": case "delete": {
                if (accept("connection")) {
                    k.delete(k.rel(next()));
                } else if (accept("bus", "businessobject")) {
                    k.delete(busRef());
                } else if (accept("page")) {
                    if (k.pages.remove(next()) == null) throw new MatrixException("Page does not exist");
                } else {
                    throw unknown();
                }
                return "";
            }
            case "copy": {
                if (!accept("bus", "businessobject")) throw unknown();
                Bus src = busRef();
                accept("to");
                Bus copy = k.createBus(user, src.type, next(), next(), src.policy);
                copy.attributes.putAll(src.attributes);
                copy.interfaces.addAll(src.interfaces);
                copy.description = src.description;
                return "";
            }
            case "lock": case "unlock": {
                if (!accept("bus", "businessobject")) throw unknown();
                Bus b = busRef();
                if (verb.equals("lock") && !b.lockedBy.isEmpty()) throw new MatrixException("Business object is already locked");
                b.lockedBy = verb.equals("lock") ? user : "";
                return "";
            }
            // The append keyword is read but has no effect here: each checkin stores or replaces
            // one file by its name and keeps the format's other files. Real MQL checkin without
            // append replaces the files already checked in under that format.
            case "checkin": {
                if (!accept("bus", "businessobject")) throw unknown();
                Bus b = busRef();
                accept("server");
                String format = accept("format") ? next() : "generic";
                accept("append");
                Path file = Path.of(next());
                try {
                    b.files.computeIfAbsent(format, f -> new LinkedHashMap<>()).put(file.getFileName().toString(), Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new MatrixException(e);
                }
                return "";
            }
            case "execute": {
                if (!accept("program")) throw unknown();
                String name = next();
                String code = k.programs.get(name);
                if (code == null) throw new MatrixException("Program '" + name + "' does not exist");
                List<String> args = new ArrayList<>(tokens.subList(pos, tokens.size()));
                return code.isEmpty() ? "" : run(user, code, args.toArray(new String[0]));
            }
            // This stub always fails a product license check for every product, whereas the real
            // command succeeds when a license for the product is available.
            case "check":
                if (accept("product") && accept("license")) {
                    throw new MatrixException("License for product '" + peek() + "' is not available");
                }
                throw unknown();
            case "version":
                return matrix.util.Version.getVersionString();
            default:
                throw unknown();
        }
    }

    /** A business object named by id, physical id or type name revision. */
    private Bus busRef() throws MatrixException {
        Kernel k = Kernel.get();
        String first = next();
        Item it = k.item(first);
        if (it instanceof Bus) return (Bus) it;
        if (pos + 1 < tokens.size() && !CLAUSES.contains(peek().toLowerCase())) {
            String name = next();
            String rev = next();
            Bus b = k.find(first, name, rev);
            if (b == null) throw new MatrixException("Business object '" + first + " " + name + " " + rev + "' does not exist");
            return b;
        }
        throw new MatrixException("Business object '" + first + "' does not exist");
    }

    /** An object or connection written {@code bus BUS} or {@code connection CONNECTION}. */
    private Item itemRef() throws MatrixException {
        if (accept("bus", "businessobject")) return busRef();
        if (accept("connection")) return relRef();
        throw unknown();
    }

    /** A connection named by id, physical id or {@code TYPE from BUS to BUS} (the first such connection). */
    private Rel relRef() throws MatrixException {
        Kernel k = Kernel.get();
        String first = next();
        if (!accept("from")) return k.rel(first);
        Bus from = busRef();
        if (!accept("to")) throw unknown();
        Bus to = busRef();
        for (Rel r : k.relsOf(from, true)) if (r.type.equals(first) && r.to == to) return r;
        throw new MatrixException("No connection '" + first + "' between the business objects");
    }

    /** Reads the remaining {@code attribute value} pairs and basic properties of an add or modify. */
    private void setValues(Item item) throws MatrixException {
        Kernel k = Kernel.get();
        while (more()) {
            String key = next();
            switch (key.toLowerCase()) {
                case "add":
                    if (!accept("interface")) throw unknown();
                    k.addInterface(item, next());
                    continue;
                case "remove":
                    if (!accept("interface")) throw unknown();
                    item.interfaces.remove(next());
                    continue;
                case "owner": item.owner = next(); continue;
                default:
            }
            if (item instanceof Bus) {
                Bus b = (Bus) item;
                switch (key.toLowerCase()) {
                    case "name": b.name = next(); continue;
                    case "revision": b.revision = next(); continue;
                    case "description": b.description = next(); continue;
                    case "vault": b.vault = next(); continue;
                    case "policy": b.policy = next(); continue;
                    case "current": b.current = next(); continue;
                    case "organization": b.organization = next(); continue;
                    case "project": b.project = next(); continue;
                    case "interface": k.addInterface(item, next()); continue;
                    default:
                }
            } else {
                Rel r = (Rel) item;
                switch (key.toLowerCase()) {
                    case "to": r.to = busRef(); continue;
                    case "from": r.from = busRef(); continue;
                    case "type": r.type = next(); continue;
                    default:
                }
            }
            if (key.equalsIgnoreCase("attribute") && peek().startsWith("[")) key = next();
            String attr = key.startsWith("attribute[") ? key.substring(10, key.length() - 1) : key;
            k.setAttribute(item, attr, next());
        }
    }

    private String add() throws MatrixException {
        Kernel k = Kernel.get();
        if (accept("bus", "businessobject")) {
            String type = next();
            String name = next();
            String rev = next();
            String policy = null;
            String composer = null;
            String composition = null;
            int start = pos;
            List<String> rest = new ArrayList<>();
            while (more()) {
                String t = next();
                if (t.equalsIgnoreCase("policy")) policy = next();
                else if (t.equalsIgnoreCase("composer")) composer = next();
                else if (t.equalsIgnoreCase("composition")) composition = next();
                else rest.add(t);
            }
            Bus b = k.createBus(user, type, name, rev, policy);
            tokens.subList(start, tokens.size()).clear();
            tokens.addAll(rest);
            pos = start;
            setValues(b);
            if (composer != null) k.connect(user, composition, k.bus(composer), b);
            return "";
        }
        if (accept("connection")) {
            String type = next();
            if (!accept("from")) throw unknown();
            Bus from = busRef();
            Rel r;
            if (accept("torel")) {
                r = k.connectToRel(user, type, from, relRef());
            } else {
                if (!accept("to")) throw unknown();
                r = k.connect(user, type, from, busRef());
            }
            setValues(r);
            return "";
        }
        if (accept("path")) {
            // add path TYPE owner bus|connection ID [role ROLE] element bus|connection ID ...
            String type = next();
            if (!accept("owner")) throw unknown();
            Item owner = itemRef();
            String role = accept("role") ? next() : "";
            List<Item> elements = new ArrayList<>();
            while (accept("element")) elements.add(itemRef());
            if (more()) throw unknown();
            return String.valueOf(k.addPath(owner, type, role, elements).id);
        }
        if (accept("page")) {
            String name = next();
            if (k.pages.containsKey(name)) throw new MatrixException("Page '" + name + "' already exists");
            k.pages.put(name, accept("content") ? next() : "");
            return "";
        }
        if (accept("link")) {
            Link l = new Link();
            l.id = k.newId();
            l.type = next();
            while (more()) {
                String key = next().toLowerCase();
                switch (key) {
                    case "owner": accept("bus", "businessobject"); l.owner = busRef(); break;
                    case "uri": l.uri = next(); break;
                    case "service": l.service = next(); break;
                    case "appdata": l.appdata = next(); break;
                    case "oid": l.oid = next(); break;
                    case "key": l.key = next(); break;
                    default: throw unknown();
                }
            }
            if (l.owner == null) throw new MatrixException("Link owner missing");
            k.links.put(l.id, l);
            return l.id;
        }
        throw unknown();
    }

    private String modify() throws MatrixException {
        Kernel k = Kernel.get();
        if (accept("bus", "businessobject")) {
            setValues(busRef());
            return "";
        }
        if (accept("connection")) {
            setValues(k.rel(next()));
            return "";
        }
        if (accept("page")) {
            String name = next();
            if (!k.pages.containsKey(name)) throw new MatrixException("Page '" + name + "' does not exist");
            if (accept("content")) k.pages.put(name, next());
            return "";
        }
        throw unknown();
    }

    // ------------------------------------------------------------------ reads

    /** Output options read at the end of a command: selects, where, dump or tcl. */
    private final class Output {
        List<String> selects = new ArrayList<>();
        String where;
        String dump;
        boolean tcl;

        Output read() throws MatrixException {
            while (more()) {
                if (accept("select")) {
                    while (more() && !SELECT_END.contains(peek().toLowerCase())) selects.add(next());
                } else if (accept("where")) {
                    where = next();
                } else if (accept("dump")) {
                    dump = more() && !CLAUSES.contains(peek().toLowerCase()) ? next() : ",";
                } else if (accept("tcl")) {
                    tcl = true;
                } else {
                    throw unknown();
                }
            }
            return this;
        }

        boolean keep(Object target) throws MatrixException {
            return where == null || Select.where(target, where);
        }

        /** One record: header fields, then the select groups. */
        String record(List<String> header, Object target, List<String> sels) {
            StringBuilder sb = new StringBuilder();
            if (tcl) {
                sb.append('{');
                for (String h : header) sb.append('{').append(tclText(h)).append("} ");
                for (String sel : sels) {
                    sb.append("{{").append(tclText(sel)).append("} ");
                    List<String> vals = Select.values(target, sel);
                    if (vals.isEmpty()) sb.append("{}");
                    for (int i = 0; i < vals.size(); i++) {
                        sb.append("{{").append(i).append("} {").append(tclText(vals.get(i))).append("}}");
                        if (i + 1 < vals.size()) sb.append(' ');
                    }
                    sb.append("} ");
                }
                if (sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
                return sb.append('}').toString();
            }
            if (dump != null) {
                List<String> fields = new ArrayList<>(header);
                for (String sel : sels) fields.addAll(Select.values(target, sel));
                return String.join(dump, fields);
            }
            sb.append(String.join(" ", header));
            for (String sel : sels) {
                for (String v : Select.values(target, sel)) sb.append("\n    ").append(sel).append(" = ").append(v);
            }
            return sb.toString();
        }
    }

    private static String tclText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\n') sb.append("\\n");
            else if (c == '{' || c == '}' || c == '\\') sb.append('\\').append(c);
            else sb.append(c);
        }
        return sb.toString();
    }

    private static final List<String> BUS_DEFAULTS = Arrays.asList("type", "name", "revision", "id", "physicalid",
            "policy", "current", "owner", "vault", "description");

    private String print() throws MatrixException {
        Kernel k = Kernel.get();
        String kind = next().toLowerCase();
        switch (kind) {
            case "bus": case "businessobject": {
                Bus b = busRef();
                Output out = new Output().read();
                return out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("business object", b.type, b.name, b.revision), b,
                        out.selects.isEmpty() ? BUS_DEFAULTS : out.selects);
            }
            case "connection": {
                Rel r = k.rel(next());
                Output out = new Output().read();
                return out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("connection", r.type), r,
                        out.selects.isEmpty() ? Arrays.asList("type", "id", "physicalid", "from.id", "to.id") : out.selects);
            }
            case "page": {
                String name = next();
                String content = k.pages.get(name);
                if (content == null) throw new MatrixException("Page '" + name + "' does not exist");
                Output out = new Output().read();
                if (out.tcl) return "{{page} {" + tclText(name) + "} {{content} {{0} {" + tclText(content) + "}}}}";
                return out.dump != null ? content : "page " + name + "\n    content " + content;
            }
            case "policy": {
                String name = next();
                Kernel.PolicyDef p = k.policies.get(name);
                if (p == null) throw new MatrixException("Policy '" + name + "' does not exist");
                Output out = new Output().read();
                return out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("policy", name), p,
                        out.selects.isEmpty() ? Arrays.asList("majorsequence", "minorsequence", "delimiter", "state") : out.selects);
            }
            case "attribute": {
                String name = next();
                Kernel.AttrDef a = k.attributes.get(name);
                if (a == null) throw new MatrixException("Attribute '" + name + "' does not exist");
                Output out = new Output().read();
                return out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("attribute", name), a,
                        out.selects.isEmpty() ? Arrays.asList("type", "owner", "default") : out.selects);
            }
            // The vault in this reply is fixed whatever context is in use, and only the user is
            // taken from the session, unlike the real command, which reports the actual context.
            case "context":
                return "context vault " + "vplm" + " user " + user;
            default: {
                Map<String, TypeDef> schema = k.schema(kind);
                if (schema == null) throw unknown();
                String name = next();
                TypeDef t = schema.get(name);
                if (t == null) throw new MatrixException(kind + " '" + name + "' does not exist");
                Output out = new Output().read();
                return out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf(t.kind, name), t,
                        out.selects.isEmpty() ? Arrays.asList("derived", "attribute") : out.selects);
            }
        }
    }

    private String list() throws MatrixException {
        Kernel k = Kernel.get();
        String kind = next().toLowerCase();
        String pattern = more() && !CLAUSES.contains(peek().toLowerCase()) ? next() : "*";
        Output out = new Output().read();
        List<String> records = new ArrayList<>();
        if (kind.equals("page")) {
            for (String name : k.pages.keySet()) if (Select.matches(name, pattern, true)) records.add(name);
            return String.join("\n", records);
        }
        Map<String, ?> schema = kind.equals("policy") ? k.policies : kind.equals("attribute") ? k.attributes
                : kind.equals("program") ? k.programs : k.schema(kind);
        if (schema == null) throw unknown();
        for (Map.Entry<String, ?> e : schema.entrySet()) {
            if (!Select.matches(e.getKey(), pattern, true) || !out.keep(e.getValue())) continue;
            records.add(out.selects.isEmpty() && !out.tcl ? e.getKey()
                    : out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf(kind, e.getKey()), e.getValue(), out.selects));
        }
        return String.join(out.tcl ? " " : "\n", records);
    }

    private String tempQuery() throws MatrixException {
        if (!accept("bus", "businessobject")) throw unknown();
        String type = next();
        String name = next();
        String rev = next();
        Output out = new Output().read();
        List<String> records = new ArrayList<>();
        for (Bus b : new ArrayList<>(Kernel.get().objects.values())) {
            if (!Select.typeMatches(b.type, type) || !matchesAny(b.name, name) || !matchesAny(b.revision, rev) || !out.keep(b)) continue;
            List<String> header = Kernel.listOf(b.type, b.name, b.revision);
            if (out.tcl) header.add(0, "businessobject");
            records.add(out.record(header, b, out.selects));
        }
        return String.join("\n", records);
    }

    private static boolean matchesAny(String value, String patterns) {
        for (String p : patterns.split(",")) if (Select.matches(value, p.trim(), true)) return true;
        return false;
    }

    private String query() throws MatrixException {
        Kernel k = Kernel.get();
        if (accept("link")) {
            Output out = new Output().read();
            List<String> records = new ArrayList<>();
            for (Link l : k.links.values()) {
                if (out.keep(l)) records.add(out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("link", l.id), l, out.selects));
            }
            return String.join(out.tcl ? " " : "\n", records);
        }
        if (accept("connection")) {
            String type = accept("type") ? next() : "*";
            Output out = new Output().read();
            List<String> records = new ArrayList<>();
            for (Rel r : new ArrayList<>(k.connections.values())) {
                if (!Select.relMatches(r.type, type) || !out.keep(r)) continue;
                records.add(out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("connection", r.id), r, out.selects));
            }
            return String.join("\n", records);
        }
        if (accept("path")) {
            String type = accept("type") ? next() : "*";
            Output out = new Output().read();
            List<Item> owners = new ArrayList<>(k.objects.values());
            owners.addAll(k.connections.values());
            List<String> records = new ArrayList<>();
            for (Item owner : owners) {
                for (ElementPath p : owner.paths) {
                    if (!matchesAny(p.type, type) || !out.keep(p)) continue;
                    records.add(out.record(out.dump != null ? new ArrayList<>() : Kernel.listOf("path", String.valueOf(p.id)), p, out.selects));
                }
            }
            return String.join(out.tcl ? " " : "\n", records);
        }
        throw unknown();
    }

    /**
     * {@code expand bus ID [from|to] [rel[ationship] PATTERN] [type PATTERN] [recurse to N|all]
     * [select bus S...] [select rel S...] [where W] [dump SEP|tcl]}
     */
    private String expand() throws MatrixException {
        Bus root = busRef();
        boolean from = true;
        boolean to = true;
        String relPattern = null;
        String typePattern = "*";
        int depth = 1;
        List<String> busSelects = new ArrayList<>();
        List<String> relSelects = new ArrayList<>();
        Output out = new Output();
        while (more()) {
            if (accept("from")) {
                to = false;
            } else if (accept("to")) {
                from = false;
            } else if (accept("relationship", "rel")) {
                relPattern = next();
            } else if (accept("type")) {
                typePattern = next();
            } else if (accept("recurse")) {
                accept("to");
                String n = next();
                depth = n.equalsIgnoreCase("all") ? Integer.MAX_VALUE : Integer.parseInt(n);
            } else if (accept("select")) {
                List<String> target = accept("rel", "relationship") ? relSelects : busSelects;
                accept("bus", "businessobject");
                while (more() && !SELECT_END.contains(peek().toLowerCase())) target.add(next());
            } else if (accept("where")) {
                out.where = next();
            } else if (accept("dump")) {
                out.dump = more() && !CLAUSES.contains(peek().toLowerCase()) ? next() : ",";
            } else if (accept("tcl")) {
                out.tcl = true;
            } else {
                throw unknown();
            }
        }
        List<String> records = new ArrayList<>();
        expandLevel(root, 1, depth, from, to, relPattern, typePattern, busSelects, relSelects, out, records, new ArrayList<>());
        return String.join(out.tcl ? " " : "\n", records);
    }

    private void expandLevel(Bus bus, int level, int depth, boolean from, boolean to, String relPattern, String typePattern,
            List<String> busSelects, List<String> relSelects, Output out, List<String> records, List<Bus> path) throws MatrixException {
        Kernel k = Kernel.get();
        path.add(bus);
        for (boolean dirFrom : new boolean[] {true, false}) {
            if (dirFrom ? !from : !to) continue;
            for (Rel r : k.relsOf(bus, dirFrom)) {
                Bus other = dirFrom ? r.to : r.from;
                if (!Select.relMatches(r.type, relPattern) || !Select.typeMatches(other.type, typePattern) || !out.keep(other)) continue;
                List<String> header = Kernel.listOf(String.valueOf(level), r.type, dirFrom ? "to" : "from", other.type, other.name, other.revision);
                String busPart = out.record(header, other, busSelects);
                if (out.tcl) {
                    String relPart = out.record(new ArrayList<>(), r, relSelects);
                    records.add(relSelects.isEmpty() ? busPart : busPart.substring(0, busPart.length() - 1) + " " + relPart.substring(1));
                } else if (out.dump != null) {
                    String relPart = out.record(new ArrayList<>(), r, relSelects);
                    records.add(relPart.isEmpty() ? busPart : busPart + out.dump + relPart);
                } else {
                    StringBuilder sb = new StringBuilder(busPart);
                    for (String sel : relSelects) {
                        for (String v : Select.values(r, sel)) sb.append("\n    ").append(sel).append(" = ").append(v);
                    }
                    records.add(sb.toString());
                }
                if (level < depth && !path.contains(other)) {
                    expandLevel(other, level + 1, depth, from, to, relPattern, typePattern, busSelects, relSelects, out, records, path);
                }
            }
        }
        path.remove(path.size() - 1);
    }
}
