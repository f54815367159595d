package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the formats of a business object.
 */
public class FormatList extends ArrayList<Format> {
    private static final long serialVersionUID = 1L;
}
