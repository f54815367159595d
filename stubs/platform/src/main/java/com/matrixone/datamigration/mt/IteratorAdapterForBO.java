package com.matrixone.datamigration.mt;

import java.util.Iterator;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.QueryIterator;

/**
 * Stand-in for the host platform: the data-migration framework's view of a query's results as an iterator.
 */
public class IteratorAdapterForBO implements Iterator<BusinessObjectWithSelect> {

    private final QueryIterator results;

    public IteratorAdapterForBO(QueryIterator results) {
        this.results = results;
    }

    public boolean hasNext() {
        return results.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return results.next();
    }
}
