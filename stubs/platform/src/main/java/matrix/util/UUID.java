package matrix.util;

/**
 * Stand-in for the host platform: the kernel's unique name maker.
 */
public class UUID {

    public static String getNewUUIDString() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
