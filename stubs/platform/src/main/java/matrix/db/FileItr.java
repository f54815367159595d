package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: iterator over a business object's files.
 */
public class FileItr extends ListItr {

    public FileItr(FileList files) throws MatrixException {
        super(files);
    }
}
