package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: iterator over a business object's formats.
 */
public class FormatItr extends ListItr {

    public FormatItr(FormatList formats) throws MatrixException {
        super(formats);
    }
}
