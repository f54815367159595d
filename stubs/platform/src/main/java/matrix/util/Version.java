package matrix.util;

/**
 * Stand-in for the host platform: the kernel's version string.
 */
public class Version {

    public static String getVersionString() {
        return "hoststub-1.0";
    }
}
