package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: an attribute value of an object or connection.
 */
public class Attribute {

    private final String name;
    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() throws MatrixException {
        return name;
    }

    public String getValue() throws MatrixException {
        return value;
    }
}
