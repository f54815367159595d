package matrix.util;

import matrix.db.Context;

/**
 * Stand-in for the host platform: product licences. The stand-in grants none: every product answers "false".
 */
public class LicenseUtil {

    public static String[] validateProducts(Context ctx, String[] products) throws MatrixException {
        String[] res = new String[products.length];
        java.util.Arrays.fill(res, "false");
        return res;
    }
}
