package matrix.db;

import java.io.OutputStream;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: file transfer of business objects (in the stand-in, straight to the kernel).
 */
public class FcsSupport {

    public static void fcsCheckout(String objectId, Context ctx, boolean lock, String format, String fileName, OutputStream out)
            throws MatrixException {
        new BusinessObject(objectId).checkoutFile(ctx, lock, format, fileName, out);
    }

    public static void fcsCheckin(String objectId, Context ctx, boolean unlock, boolean append, String format, String store,
            String fileName, String directory) throws MatrixException {
        new BusinessObject(objectId).checkinFile(ctx, unlock, append, "", format, fileName, directory);
    }
}
