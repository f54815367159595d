package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the attribute values of an object or connection.
 */
public class AttributeList extends ArrayList<Attribute> {
    private static final long serialVersionUID = 1L;
}
