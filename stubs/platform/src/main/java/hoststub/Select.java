/*
 * Evaluates select expressions and where clauses against objects of the in-memory kernel. values
 * splits a select on top-level dots with steps, then passes every object from one step through the
 * next, so one object can fan out to many, such as a bus to its relationships and each
 * relationship to its far end, before text turns what remains into strings. step first tries the
 * selects shared by Item, then those of the concrete class; an unknown step name or class adds
 * nothing, so a misspelled select gives an empty list rather than an error. where tokenizes the
 * clause and parses it by recursive descent through or, and, unary and comparison, resolving each
 * left operand through values, and throws if tokens remain after parsing.
 */
package hoststub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import hoststub.Kernel.AttrDef;
import hoststub.Kernel.Bus;
import hoststub.Kernel.ElementPath;
import hoststub.Kernel.Item;
import hoststub.Kernel.Link;
import hoststub.Kernel.PolicyDef;
import hoststub.Kernel.Rel;
import hoststub.Kernel.TypeDef;

/**
 * Stand-in helper of the host platform's kernel: evaluates MQL select expressions
 * ({@code from[Rel].to.physicalid}, {@code attribute[Name].value}, ...) and where clauses on the store.
 */
public final class Select {

    private Select() {
    }

    /** Values of a select expression on an object of the store, an admin object or a value. */
    public static List<String> values(Object target, String select) {
        List<Object> current = Collections.singletonList(target);
        for (String step : steps(select)) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) next.addAll(step(o, step));
            current = next;
        }
        List<String> res = new ArrayList<>();
        for (Object o : current) res.add(text(o));
        return res;
    }

    public static String text(Object o) {
        if (o instanceof Bus) return ((Bus) o).name;
        if (o instanceof Rel) return ((Rel) o).type;
        if (o instanceof TypeDef) return ((TypeDef) o).name;
        if (o instanceof PolicyDef) return ((PolicyDef) o).name;
        if (o instanceof AttrDef) return ((AttrDef) o).name;
        if (o instanceof Link) return ((Link) o).id;
        if (o instanceof ElementPath) return ((ElementPath) o).type;
        return String.valueOf(o);
    }

    /** Splits a select on the dots that are outside brackets. */
    static List<String> steps(String select) {
        List<String> res = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : select.trim().toCharArray()) {
            if (c == '[') depth++;
            if (c == ']') depth--;
            if (c == '.' && depth == 0) {
                res.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        res.add(cur.toString());
        return res;
    }

    private static List<Object> step(Object o, String step) {
        String name = step;
        String arg = null;
        int b = step.indexOf('[');
        if (b > 0 && step.endsWith("]")) {
            name = step.substring(0, b);
            arg = step.substring(b + 1, step.length() - 1);
        }
        name = name.toLowerCase();
        Kernel k = Kernel.get();
        List<Object> res = new ArrayList<>();
        if (o instanceof Item) {
            Item it = (Item) o;
            switch (name) {
                case "id": res.add(it.id); return res;
                case "physicalid": res.add(it.physicalId); return res;
                case "logicalid": res.add(k.logicalId(it)); return res;
                case "type": res.add(it instanceof Bus ? k.types.get(it.type) : k.relations.get(it.type)); return res;
                case "owner": res.add(it.owner); return res;
                case "originated": res.add(it.originated); return res;
                case "modified": res.add(it.modified); return res;
                case "exists": res.add("TRUE"); return res;
                case "interface":
                    if (arg != null) res.add(it.interfaces.contains(arg) ? "TRUE" : "FALSE");
                    else res.addAll(it.interfaces);
                    return res;
                case "attribute":
                    if (arg == null) {
                        res.addAll(it.attributes.keySet());
                    } else {
                        String key = k.attributeKey(it, arg);
                        if (key != null) res.add(it.attributes.get(key));
                    }
                    return res;
                case "paths":
                    for (ElementPath p : it.paths) if (arg == null || p.type.equals(arg)) res.add(p);
                    return res;
                default:
            }
        }
        if (o instanceof Bus) {
            Bus bus = (Bus) o;
            switch (name) {
                case "name": res.add(bus.name); break;
                case "revision": res.add(bus.revision); break;
                case "majorrevision": {
                    PolicyDef p = k.policies.get(bus.policy);
                    int at = p == null || p.delimiter.isEmpty() ? -1 : bus.revision.indexOf(p.delimiter);
                    res.add(at < 0 ? bus.revision : bus.revision.substring(0, at));
                    break;
                }
                case "policy": res.add(k.policies.containsKey(bus.policy) ? k.policies.get(bus.policy) : bus.policy); break;
                case "current": res.add(bus.current); break;
                case "vault": res.add(bus.vault); break;
                case "description": res.add(bus.description); break;
                case "organization": res.add(bus.organization); break;
                case "project": res.add(bus.project); break;
                case "reserved": case "locked": res.add(bus.lockedBy.isEmpty() ? "FALSE" : "TRUE"); break;
                case "reservedby": case "locker": res.add(bus.lockedBy); break;
                case "format":
                    if (arg != null) {
                        if (bus.files.containsKey(arg)) res.add(new Format(bus, arg));
                    } else {
                        for (String f : bus.files.keySet()) res.add(new Format(bus, f));
                    }
                    break;
                case "from": case "to":
                    for (Rel r : k.relsOf(bus, name.equals("from"))) if (relMatches(r.type, arg)) res.add(r);
                    break;
                case "revisions":
                    for (Bus other : k.objects.values()) {
                        if (other.type.equals(bus.type) && other.name.equals(bus.name)) res.add(other);
                    }
                    break;
                case "majorids":
                    for (Bus other : k.objects.values()) {
                        if (other.type.equals(bus.type) && other.name.equals(bus.name)) res.add(other.id);
                    }
                    break;
                default:
            }
        } else if (o instanceof Rel) {
            Rel r = (Rel) o;
            switch (name) {
                case "name": res.add(r.type); break;
                case "from": res.add(r.from); break;
                case "to": res.add(r.to); break;
                case "toall": res.add(r.toRel != null ? r.toRel.id : r.to); break;
                default:
            }
        } else if (o instanceof TypeDef) {
            TypeDef t = (TypeDef) o;
            Map<String, TypeDef> kind = k.schema(t.kind);
            switch (name) {
                case "name": res.add(t.name); break;
                case "derived": if (!t.parent.isEmpty()) res.add(t.parent); break;
                case "derivative": res.addAll(descendants(kind, t.name)); break;
                case "package": if (!t.pkg.isEmpty()) res.add(t.pkg); break;
                case "hidden": res.add(t.hidden ? "TRUE" : "FALSE"); break;
                case "kindof": res.add(k.isKindOf(kind, t.name, arg) ? "TRUE" : "FALSE"); break;
                case "attribute":
                    for (String a : k.attributesOf(kind, t.name, Collections.emptyList())) {
                        if (arg == null || a.equals(arg)) res.add(k.attributes.containsKey(a) ? k.attributes.get(a) : a);
                    }
                    break;
                case "policy":
                    for (TypeDef anc : k.lineage(kind, t.name)) for (String p : anc.policies) res.add(k.policies.get(p));
                    break;
                case "type": res.addAll(t.kind.equals("interface") ? t.types : t.fromTypes); break;
                case "relationship": res.addAll(t.relations); break;
                case "fromtype": res.addAll(t.fromTypes); break;
                case "totype": res.addAll(t.toTypes); break;
                case "torel": case "fromrel":
                    for (TypeDef r : k.relations.values()) {
                        for (String end : name.equals("torel") ? r.toTypes : r.fromTypes) {
                            if (end.equals("all") || k.isKindOf(k.types, t.name, end)) {
                                res.add(r.name);
                                break;
                            }
                        }
                    }
                    break;
                case "property": if (t.properties.containsKey(arg)) res.add(t.properties.get(arg)); break;
                default:
            }
        } else if (o instanceof AttrDef) {
            AttrDef a = (AttrDef) o;
            switch (name) {
                case "name": res.add(a.name); break;
                case "type": res.add(a.type); break;
                case "owner": if (!a.owner.isEmpty()) res.add(a.owner); break;
                case "default": res.add(a.defaultValue); break;
                case "property": if (a.properties.containsKey(arg)) res.add(a.properties.get(arg)); break;
                default:
            }
        } else if (o instanceof PolicyDef) {
            PolicyDef p = (PolicyDef) o;
            switch (name) {
                case "name": res.add(p.name); break;
                case "majorsequence": case "revision": res.add(p.majorSequence); break;
                case "minorsequence": res.add(p.minorSequence); break;
                case "delimiter": res.add(p.delimiter); break;
                case "hidden": res.add(p.hidden ? "TRUE" : "FALSE"); break;
                case "state": res.addAll(p.states); break;
                case "type": res.addAll(p.types); break;
                default:
            }
        } else if (o instanceof Link) {
            Link l = (Link) o;
            switch (name) {
                case "id": res.add(l.id); break;
                case "type": res.add(l.type); break;
                case "owner": res.add(l.owner); break;
                case "uri": res.add(l.uri); break;
                case "service": res.add(l.service); break;
                case "appdata": res.add(l.appdata); break;
                case "oid": res.add(l.oid); break;
                case "key": res.add(l.key); break;
                default:
            }
        } else if (o instanceof ElementPath) {
            ElementPath p = (ElementPath) o;
            switch (name) {
                case "path": res.add(p); break;
                case "type": res.add(p.type); break;
                case "role": res.add(p.role); break;
                case "owner": res.add(p.owner); break;
                case "id": res.add(String.valueOf(p.id)); break;
                case "element":
                    if (arg == null) res.addAll(p.elements);
                    else if (Integer.parseInt(arg) < p.elements.size()) res.add(p.elements.get(Integer.parseInt(arg)));
                    break;
                default:
            }
        } else if (o instanceof Format) {
            Format f = (Format) o;
            switch (name) {
                case "name": res.add(f.name); break;
                case "hasfile": res.add(f.bus.files.get(f.name).isEmpty() ? "FALSE" : "TRUE"); break;
                case "file": res.addAll(f.bus.files.get(f.name).keySet()); break;
                default:
            }
        } else if (o instanceof String) {
            // a plain value: its name or value is itself
            if (name.equals("name") || name.equals("value")) res.add(o);
        }
        return res;
    }

    /** A format of a business object, as selects navigate it. */
    private static final class Format {
        final Bus bus;
        final String name;

        Format(Bus bus, String name) {
            this.bus = bus;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static List<String> descendants(Map<String, TypeDef> kind, String name) {
        List<String> res = new ArrayList<>();
        for (String c : Kernel.get().children(kind, name)) {
            res.add(c);
            res.addAll(descendants(kind, c));
        }
        return res;
    }

    /** Whether a relationship type matches a pattern list such as {@code A,B} or {@code *} (null: all). */
    public static boolean relMatches(String relType, String pattern) {
        if (pattern == null) return true;
        Kernel k = Kernel.get();
        for (String p : pattern.split(",")) {
            p = p.trim();
            if (p.equals("*") || k.isKindOf(k.relations, relType, p) || matches(relType, p, true)) return true;
        }
        return false;
    }

    /** Whether a type matches a pattern list, its subtypes included. */
    public static boolean typeMatches(String type, String pattern) {
        Kernel k = Kernel.get();
        for (String p : pattern.split(",")) {
            p = p.trim();
            if (p.equals("*") || k.isKindOf(k.types, type, p) || matches(type, p, true)) return true;
        }
        return false;
    }

    /** Wildcard match with {@code *} and {@code ?}. */
    public static boolean matches(String value, String pattern, boolean caseSensitive) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(value).matches();
    }

    // ------------------------------------------------------------------ where clauses

    /** Evaluates a where clause on an object. */
    public static boolean where(Object target, String expr) throws matrix.util.MatrixException {
        String e = expr.trim();
        if (e.startsWith("escape ")) e = e.substring("escape ".length());
        Where w = new Where(tokens(e), target);
        boolean res = w.or();
        if (w.pos < w.tokens.size()) throw new matrix.util.MatrixException("Invalid where clause: " + expr);
        return res;
    }

    /** Tokens of a where clause: quoted strings (kept with a leading quote), operators, parentheses and words. */
    static List<String> tokens(String s) {
        List<String> res = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '|') {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                while (i < s.length() && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                    sb.append(s.charAt(i++));
                }
                i++;
                res.add(sb.toString());
            } else if (c == '(' || c == ')') {
                res.add(String.valueOf(c));
                i++;
            } else if ("=!~<>&".indexOf(c) >= 0) {
                int j = i;
                while (j < s.length() && "=!~<>&".indexOf(s.charAt(j)) >= 0) j++;
                res.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                int depth = 0;
                while (j < s.length()) {
                    char d = s.charAt(j);
                    if (d == '[') depth++;
                    if (d == ']') depth--;
                    if (depth == 0 && (Character.isWhitespace(d) || "()\"'=!~<>&|".indexOf(d) >= 0)) break;
                    j++;
                }
                res.add(s.substring(i, j));
                i = j;
            }
        }
        return res;
    }

    private static final class Where {
        final List<String> tokens;
        final Object target;
        int pos;

        Where(List<String> tokens, Object target) {
            this.tokens = tokens;
            this.target = target;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean or() throws matrix.util.MatrixException {
            boolean res = and();
            while (peek().equals("||") || peek().equalsIgnoreCase("or")) {
                pos++;
                res |= and();
            }
            return res;
        }

        boolean and() throws matrix.util.MatrixException {
            boolean res = unary();
            while (peek().equals("&&") || peek().equalsIgnoreCase("and")) {
                pos++;
                res &= unary();
            }
            return res;
        }

        boolean unary() throws matrix.util.MatrixException {
            String t = peek();
            if (t.equals("!") || t.equalsIgnoreCase("not")) {
                pos++;
                return !unary();
            }
            if (t.equals("(")) {
                pos++;
                boolean res = or();
                if (!peek().equals(")")) throw new matrix.util.MatrixException("Invalid where clause: ')' expected");
                pos++;
                return res;
            }
            return comparison();
        }

        boolean comparison() throws matrix.util.MatrixException {
            if (pos >= tokens.size()) throw new matrix.util.MatrixException("Invalid where clause: operand expected");
            String left = tokens.get(pos++);
            List<String> values = left.startsWith("\"") ? Collections.singletonList(left.substring(1)) : values(target, left);
            String op = peek().toLowerCase();
            if (!List.of("==", "!=", "~=", "~~", "!~", "<", ">", "<=", ">=", "matchlist", "smatchlist", "match", "smatch").contains(op)) {
                // a bare select: true when one value is TRUE
                return values.contains("TRUE");
            }
            pos++;
            String right = operand();
            String separator = op.endsWith("matchlist") ? operand() : null;
            for (String v : values) {
                if (compare(v, op, right, separator)) return !op.equals("!=") && !op.equals("!~");
            }
            return op.equals("!=") || op.equals("!~");
        }

        String operand() throws matrix.util.MatrixException {
            if (pos >= tokens.size()) throw new matrix.util.MatrixException("Invalid where clause: value expected");
            String t = tokens.get(pos++);
            return t.startsWith("\"") ? t.substring(1) : t;
        }

        private static boolean compare(String v, String op, String right, String separator) {
            switch (op) {
                case "==": case "!=": return v.equals(right);
                case "~=": case "match": case "!~": return matches(v, right, true);
                case "~~": return matches(v, right, false);
                case "smatch": return matches(v, right, true);
                case "matchlist": case "smatchlist":
                    for (String p : right.split(Pattern.quote(separator))) {
                        if (matches(v, p.trim(), op.equals("smatchlist"))) return true;
                    }
                    return false;
                default:
                    int c;
                    try {
                        c = Double.compare(Double.parseDouble(v), Double.parseDouble(right));
                    } catch (NumberFormatException e) {
                        c = v.compareTo(right);
                    }
                    return op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
            }
        }
    }
}
