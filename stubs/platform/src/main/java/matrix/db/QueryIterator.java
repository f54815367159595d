package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform: the results of {@link Query#getIterator}.
 */
public class QueryIterator implements Iterator<BusinessObjectWithSelect> {

    private final Iterator<BusinessObjectWithSelect> results;

    QueryIterator(List<BusinessObjectWithSelect> results) {
        this.results = results.iterator();
    }

    public boolean hasNext() {
        return results.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return results.next();
    }
}
