package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in for the host platform: the kernel's list of strings.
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

    public static StringList create(Collection<String> values) {
        StringList res = new StringList();
        res.addAll(values);
        return res;
    }

    public static StringList create(String... values) {
        return create(Arrays.asList(values));
    }

    public void addElement(String value) throws MatrixException {
        add(value);
    }
}
