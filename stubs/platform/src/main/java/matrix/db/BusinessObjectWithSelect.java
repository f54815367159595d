package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: a business object with the values of selects.
 */
public class BusinessObjectWithSelect extends BusinessObject {

    private final Map<String, StringList> values;

    public BusinessObjectWithSelect(String id) throws MatrixException {
        this(id, new java.util.HashMap<>());
    }

    public BusinessObjectWithSelect(String id, Map<String, StringList> values) throws MatrixException {
        super(id);
        this.values = values;
    }

    public StringList getSelectDataList(String select) {
        return values.get(select);
    }
}
