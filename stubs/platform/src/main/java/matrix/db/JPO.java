package matrix.db;

import java.util.Arrays;

import hoststub.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the host platform: calls of the host's Java programs (JPO). The one program the code
 * calls, {@code emxRMTConnect}, works on the kernel store: its derivation links are
 * {@code Derived Requirement} connections from the source requirement to the derived one.
 */
public class JPO {

    public static String[] packArgs(String[] args) throws MatrixException {
        return Arrays.copyOf(args, args.length);
    }

    public static Object invoke(Context ctx, String program, Object init, String method, String[] args, Class<?> resultType)
            throws MatrixException {
        ctx.checkConnected();
        if (!program.equals("emxRMTConnect")) throw new MatrixException("Program '" + program + "' does not exist");
        Kernel k = Kernel.get();
        synchronized (k) {
            switch (method) {
                case "createDerivationLinks": {
                    Kernel.Rel r = k.connect(ctx.getUser(), "Derived Requirement", k.bus(args[0]), k.bus(args[1]));
                    StringList ids = new StringList();
                    ids.add(r.id);
                    return resultType.cast(ids);
                }
                case "deleteDerivationLinks": {
                    Kernel.Rel r = k.rel(args[0]);
                    if (!r.type.equals("Derived Requirement")) throw new MatrixException("Connection '" + args[0] + "' is not a derivation link");
                    k.delete(r);
                    return resultType.cast(r.id);
                }
                default:
                    throw new MatrixException("Method '" + method + "' does not exist in program '" + program + "'");
            }
        }
    }
}
