package matrix.db;

/**
 * Stand-in for the host platform: a user's access on an object (the stand-in grants every access).
 */
public class Access {

    private final boolean read;

    public Access(boolean read) {
        this.read = read;
    }

    public boolean hasReadAccess() {
        return read;
    }
}
