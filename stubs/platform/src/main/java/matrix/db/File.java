package matrix.db;

/**
 * Stand-in for the host platform: a file checked into a business object.
 */
public class File {

    private final String name;
    private final String format;

    File(String name, String format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }
}
