package matrix.db;

import java.util.ArrayList;
import java.util.List;

import hoststub.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a query of connections by id, with selects.
 */
public class RelationshipQueryParams {

    private List<String> ids = new ArrayList<>();

    public static RelationshipQueryParams getParams() {
        return new RelationshipQueryParams();
    }

    public RelationshipQueryParams setIds(StringList ids) {
        this.ids = ids;
        return this;
    }

    /** The stand-in evaluates any select on demand (see {@link RelationshipWithSelect}). */
    public RelationshipQueryParams setSelectStatements(String[] selects) {
        return this;
    }

    public RelationshipQueryIterator exec(Context ctx) throws MatrixException {
        ctx.checkConnected();
        Kernel k = Kernel.get();
        List<RelationshipWithSelect> rows = new ArrayList<>();
        synchronized (k) {
            for (String id : ids) {
                Kernel.Rel r = k.rel(id);
                rows.add(new RelationshipWithSelect(r, r.to, (short) 1));
            }
        }
        return new RelationshipQueryIterator(rows);
    }
}
