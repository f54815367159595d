package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: attributes of the schema.
 */
public class AttributeTypeList extends ArrayList<AttributeType> {
    private static final long serialVersionUID = 1L;
}
