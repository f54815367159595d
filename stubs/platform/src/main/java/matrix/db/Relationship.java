package matrix.db;

import java.util.Map;

import hoststub.Kernel;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a connection of the kernel, named by id or physical id. Its name is its id.
 */
public class Relationship {

    private final String id;
    private boolean open;

    public Relationship(String id) throws MatrixException {
        this.id = id;
    }

    private Kernel.Rel rel() throws MatrixException {
        return Kernel.get().rel(id);
    }

    public void open(Context ctx) throws MatrixException {
        rel();
        open = true;
    }

    public void close(Context ctx) throws MatrixException {
        open = false;
    }

    public boolean isOpen() throws MatrixException {
        return open;
    }

    public String getName() throws MatrixException {
        return rel().id;
    }

    public String getTypeName() throws MatrixException {
        return rel().type;
    }

    public BusinessObject getTo() throws MatrixException {
        return new BusinessObject(rel().to.id);
    }

    public AttributeList getAttributeValues(Context ctx, boolean all) throws MatrixException {
        AttributeList res = new AttributeList();
        for (Map.Entry<String, String> e : rel().attributes.entrySet()) res.add(new Attribute(e.getKey(), e.getValue()));
        return res;
    }
}
