package matrix.db;

/**
 * Stand-in for the host platform: an attribute value of a business object.
 */
public class Attribute {

    private final String name;
    private final String value;

    Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
