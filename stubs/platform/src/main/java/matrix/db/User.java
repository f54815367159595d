package matrix.db;

/**
 * Stand-in for the host platform: a user, as the owner of a business object.
 */
public class User {

    private final String name;

    User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
