package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the rows of a business object expansion, depth first.
 */
public class ExpansionIterator implements AutoCloseable, Iterable<RelationshipWithSelect> {

    private final List<RelationshipWithSelect> rows;

    ExpansionIterator(List<RelationshipWithSelect> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() throws MatrixException {
    }
}
