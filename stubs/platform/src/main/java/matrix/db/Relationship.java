package matrix.db;

import hoststub.Kernel;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a connection of the stand-in kernel, named by id or physical id.
 */
public class Relationship {

    private final String relId;

    public Relationship(String id) throws MatrixException {
        this.relId = id;
    }

    public String getTypeName() throws MatrixException {
        return Kernel.get().rel(relId).type;
    }

    public BusinessObject getTo() throws MatrixException {
        return new BusinessObject(Kernel.get().rel(relId).to.id);
    }
}
