package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the connections of a business object.
 */
public class RelationshipList extends ArrayList<Relationship> {
    private static final long serialVersionUID = 1L;
}
