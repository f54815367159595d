package matrix.db;

import hoststub.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a type of the kernel's schema.
 */
public class BusinessType {

    private final String name;
    private boolean open;

    public BusinessType(String name, String vault) {
        this.name = name;
    }

    private Kernel.TypeDef def() throws MatrixException {
        Kernel.TypeDef t = Kernel.get().types.get(name);
        if (t == null) throw new MatrixException("Type '" + name + "' does not exist");
        return t;
    }

    public void open(Context ctx) throws MatrixException {
        def();
        open = true;
    }

    public void close(Context ctx) throws MatrixException {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public String getName() {
        return name;
    }

    /** The direct parent type, if any. */
    public StringList getParents(Context ctx) throws MatrixException {
        StringList res = new StringList();
        if (!def().parent.isEmpty()) res.add(def().parent);
        return res;
    }

    /** The direct child types. */
    public BusinessTypeList getChildren(Context ctx) throws MatrixException {
        def();
        BusinessTypeList res = new BusinessTypeList();
        for (String c : Kernel.get().children(Kernel.get().types, name)) res.add(new BusinessType(c, null));
        return res;
    }

    /** The attributes of the type, inherited ones included. */
    public AttributeTypeList getAttributeTypes(Context ctx) throws MatrixException {
        def();
        AttributeTypeList res = new AttributeTypeList();
        for (String a : Kernel.get().attributesOf(Kernel.get().types, name, java.util.Collections.emptyList())) res.add(new AttributeType(a));
        return res;
    }
}
