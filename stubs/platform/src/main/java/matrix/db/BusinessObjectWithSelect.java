package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a business object as a query returns it.
 */
public class BusinessObjectWithSelect extends BusinessObject {

    public BusinessObjectWithSelect(String id) throws MatrixException {
        super(id);
    }
}
