package com.lanvebex.vplm.data;

import java.util.List;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * Stand-in for the host platform: the rows of a modeler query, one entity a row.
 */
public class PLMxJResultSet {

    private final List<PLMxEntityDef> rows;
    private int index = -1;

    public PLMxJResultSet(List<PLMxEntityDef> rows) {
        this.rows = rows;
    }

    public boolean next() throws PLMxModelerException {
        return ++index < rows.size();
    }

    public PLMxEntityDef extractEntityFromRow() throws PLMxModelerException {
        if (index < 0 || index >= rows.size()) throw new PLMxModelerException("No current row", "extractEntityFromRow");
        return rows.get(index);
    }
}
