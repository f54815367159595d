/*
 * Wraps an object id and looks the kernel object up again through bus() on every call, so an
 * instance holds nothing besides the id and an open flag. Reads of formats, files, attributes and
 * the owner build new wrapper objects from the kernel's maps, while checkinFile and connect write
 * into the kernel. getExpansionIterator walks relationships depth first under the kernel's lock,
 * skipping objects already on the current path so that cycles end, and select evaluates each
 * select through Select.values.
 */
package matrix.db;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hoststub.Kernel;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a business object of the stand-in kernel, named by id or physical id.
 */
public class BusinessObject {

    protected String objectId;

    public BusinessObject(String id) throws MatrixException {
        this.objectId = id;
    }

    protected Kernel.Bus bus() throws MatrixException {
        return Kernel.get().bus(objectId);
    }

    /** True when the object exists (the stand-in grants every access to connected users). */
    public boolean checkAccess(Context ctx, short access) throws MatrixException {
        ctx.checkConnected();
        return Kernel.get().item(objectId) instanceof Kernel.Bus;
    }

    public FormatList getFormats(Context ctx) throws MatrixException {
        FormatList res = new FormatList();
        Kernel.Bus b = bus();
        for (Map.Entry<String, Map<String, byte[]>> e : b.files.entrySet()) res.add(new Format(e.getKey(), !e.getValue().isEmpty()));
        return res;
    }

    public FileList getFiles(Context ctx, String format) throws MatrixException {
        FileList res = new FileList();
        Map<String, byte[]> files = bus().files.get(format);
        if (files != null) for (String name : files.keySet()) res.add(new File(name, format));
        return res;
    }

    public FileList getFiles(Context ctx) throws MatrixException {
        FileList res = new FileList();
        for (Map.Entry<String, Map<String, byte[]>> e : bus().files.entrySet()) {
            for (String name : e.getValue().keySet()) res.add(new File(name, e.getKey()));
        }
        return res;
    }

    /**
     * The lock argument is not used: this stub only writes the file's bytes, whereas the
     * platform's checkout with lock set also locks the object.
     */
    public void checkoutFile(Context ctx, boolean lock, String format, String fileName, OutputStream out) throws MatrixException {
        Map<String, byte[]> files = bus().files.get(format);
        if (files == null || !files.containsKey(fileName)) throw new MatrixException("File '" + fileName + "' not found in format " + format);
        try {
            out.write(files.get(fileName));
        } catch (IOException e) {
            throw new MatrixException(e);
        }
    }

    /** Checks in {@code directory/fileName} into the format; without append, the format's other files go. */
    public void checkinFile(Context ctx, boolean unlock, boolean append, String host, String format, String fileName,
            String directory) throws MatrixException {
        ctx.checkConnected();
        try {
            byte[] data = Files.readAllBytes(Path.of(directory, fileName));
            Map<String, byte[]> files = bus().files.computeIfAbsent(format, f -> new LinkedHashMap<>());
            if (!append) files.clear();
            files.put(fileName, data);
        } catch (IOException e) {
            throw new MatrixException(e);
        }
    }

    public User getOwner(Context ctx) throws MatrixException {
        return new User(bus().owner);
    }

    public String getPhysicalId(Context ctx) throws MatrixException {
        return bus().physicalId;
    }

    /**
     * Expands the object along its connections (from side when {@code getFrom}, else to side) whose type
     * matches the pattern, its derived types included when asked; rows come depth first.
     */
    public ExpansionIterator getExpansionIterator(Context ctx, ExpandParams params) throws MatrixException {
        ctx.checkConnected();
        Kernel k = Kernel.get();
        List<RelationshipWithSelect> rows = new ArrayList<>();
        synchronized (k) {
            expand(k, bus(), params, (short) 1, rows, new ArrayList<>());
        }
        return new ExpansionIterator(rows);
    }

    private static void expand(Kernel k, Kernel.Bus bus, ExpandParams params, short level, List<RelationshipWithSelect> rows,
            List<Kernel.Bus> path) {
        path.add(bus);
        for (Kernel.Rel r : k.relsOf(bus, params.getFrom)) {
            if (!matches(k, r.type, params)) continue;
            Kernel.Bus other = params.getFrom ? r.to : r.from;
            rows.add(new RelationshipWithSelect(r, other, level));
            if ((params.recurse == 0 || level < params.recurse) && !path.contains(other)) {
                expand(k, other, params, (short) (level + 1), rows, path);
            }
        }
        path.remove(path.size() - 1);
    }

    private static boolean matches(Kernel k, String relType, ExpandParams params) {
        for (String p : params.relPattern.split(",")) {
            p = p.trim();
            if (p.equals("*") || p.equals(relType) || (params.derivedTypes && k.isKindOf(k.relations, relType, p))) return true;
        }
        return false;
    }

    public String getObjectId() {
        return objectId;
    }

    private boolean open;

    public void open(Context ctx) throws MatrixException {
        bus();
        open = true;
    }

    public void close(Context ctx) throws MatrixException {
        open = false;
    }

    public boolean isOpen() throws MatrixException {
        return open;
    }

    public String getName() throws MatrixException {
        return bus().name;
    }

    public String getTypeName() throws MatrixException {
        return bus().type;
    }

    public String getObjectId(Context ctx) throws MatrixException {
        return bus().id;
    }

    public AttributeList getAttributeValues(Context ctx, boolean all) throws MatrixException {
        AttributeList res = new AttributeList();
        for (Map.Entry<String, String> e : bus().attributes.entrySet()) res.add(new Attribute(e.getKey(), e.getValue()));
        return res;
    }

    /** One attribute value; "name" is the object's name. */
    public Attribute getAttributeValues(Context ctx, String name) throws MatrixException {
        Kernel.Bus b = bus();
        if (name.equals("name")) return new Attribute(name, b.name);
        String key = Kernel.get().attributeKey(b, name);
        if (key == null) throw new MatrixException("Attribute '" + name + "' is not defined on '" + b.type + "'");
        return new Attribute(key, b.attributes.get(key));
    }

    /** The connections from this object. */
    public java.util.List<Relationship> getFromRelationship(Context ctx) throws MatrixException {
        java.util.List<Relationship> res = new java.util.ArrayList<>();
        for (Kernel.Rel r : Kernel.get().relsOf(bus(), true)) res.add(new Relationship(r.id));
        return res;
    }

    public BusinessObjectWithSelect select(Context ctx, matrix.util.StringList selects) throws MatrixException {
        Map<String, matrix.util.StringList> values = new LinkedHashMap<>();
        synchronized (Kernel.get()) {
            for (String s : selects) values.put(s, new matrix.util.StringList(hoststub.Select.values(bus(), s).toArray(new String[0])));
        }
        return new BusinessObjectWithSelect(objectId, values);
    }

    public Relationship connect(Context ctx, Object unused, RelationshipType type, boolean from, BusinessObject other) throws MatrixException {
        Kernel.Bus a = bus();
        Kernel.Bus b = other.bus();
        Kernel.Rel r = from ? Kernel.get().connect(ctx.getUser(), type.getName(), a, b) : Kernel.get().connect(ctx.getUser(), type.getName(), b, a);
        return new Relationship(r.id);
    }
}
