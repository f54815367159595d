package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the files of a business object.
 */
public class FileList extends ArrayList<File> {
    private static final long serialVersionUID = 1L;
}
