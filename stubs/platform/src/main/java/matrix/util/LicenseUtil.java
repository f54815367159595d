package matrix.util;

import java.util.Arrays;

import matrix.db.Context;

/**
 * Stand-in for the host platform: the licence check. The stand-in holds no licence: every product
 * answers "false".
 */
public class LicenseUtil {

    public static String[] validateProducts(Context ctx, String[] products) throws MatrixException {
        String[] res = new String[products.length];
        Arrays.fill(res, "false");
        return res;
    }
}
