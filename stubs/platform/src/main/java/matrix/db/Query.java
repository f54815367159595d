package matrix.db;

import java.util.ArrayList;
import java.util.List;

import hoststub.Kernel;
import hoststub.Select;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a query for business objects of a type (its subtypes included) on the stand-in kernel.
 */
public class Query {

    private String type = "*";

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    /** The matching objects, read when the iterator is made; the page size changes nothing here. */
    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws MatrixException {
        ctx.checkConnected();
        List<BusinessObjectWithSelect> res = new ArrayList<>();
        Kernel k = Kernel.get();
        synchronized (k) {
            for (Kernel.Bus b : k.objects.values()) {
                if (Select.typeMatches(b.type, type)) res.add(new BusinessObjectWithSelect(b.id));
            }
        }
        return new QueryIterator(res);
    }
}
