package matrix.db;

import hoststub.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a relationship of the kernel's schema.
 */
public class RelationshipType {

    private final String name;
    private boolean open;

    public RelationshipType(String name) {
        this.name = name;
    }

    private Kernel.TypeDef def() throws MatrixException {
        Kernel.TypeDef t = Kernel.get().relations.get(name);
        if (t == null) throw new MatrixException("Relationship '" + name + "' does not exist");
        return t;
    }

    public void open(Context ctx) throws MatrixException {
        def();
        open = true;
    }

    public void close(Context ctx) throws MatrixException {
        open = false;
    }

    public boolean isOpen() throws MatrixException {
        return open;
    }

    public String getName() {
        return name;
    }

    /** The direct parent relationship, if any. */
    public StringList getParents(Context ctx) throws MatrixException {
        StringList res = new StringList();
        if (!def().parent.isEmpty()) res.add(def().parent);
        return res;
    }
}
