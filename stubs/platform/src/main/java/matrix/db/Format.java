package matrix.db;

/**
 * Stand-in for the host platform: a file format of a business object.
 */
public class Format {

    private final String name;
    private final boolean hasFiles;

    Format(String name, boolean hasFiles) {
        this.name = name;
        this.hasFiles = hasFiles;
    }

    public String getName() {
        return name;
    }

    public boolean hasFiles() {
        return hasFiles;
    }
}
