package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: types of the schema.
 */
public class BusinessTypeList extends ArrayList<BusinessType> {
    private static final long serialVersionUID = 1L;
}
