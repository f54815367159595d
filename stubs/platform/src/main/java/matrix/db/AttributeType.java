package matrix.db;

/**
 * Stand-in for the host platform: an attribute of the schema.
 */
public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
