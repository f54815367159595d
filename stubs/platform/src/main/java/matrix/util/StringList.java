package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the host platform: the kernel's list of strings.
 */
public class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }
}
