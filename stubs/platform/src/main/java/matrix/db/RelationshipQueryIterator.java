package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the rows of a connection query.
 */
public class RelationshipQueryIterator implements AutoCloseable {

    private final List<RelationshipWithSelect> rows;

    RelationshipQueryIterator(List<RelationshipWithSelect> rows) {
        this.rows = rows;
    }

    public Iterator<RelationshipWithSelect> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() throws MatrixException {
    }
}
