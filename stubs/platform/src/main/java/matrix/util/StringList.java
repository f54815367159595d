package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the host platform: a list of strings.
 */
public class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public void addElement(String value) throws MatrixException {
        add(value);
    }
}
