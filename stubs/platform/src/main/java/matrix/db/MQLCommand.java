package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import hoststub.Mql;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: MQL entry points on the stand-in kernel's interpreter.
 */
public class MQLCommand {

    public static String exec(Context ctx, String command, String[] params) throws MatrixException {
        ctx.checkConnected();
        return Mql.run(ctx.getUser(), command, params);
    }

    public static Reader runCommandStream(Context ctx, String command) throws MatrixException {
        return new StringReader(exec(ctx, command, new String[0]));
    }

    public static Reader runCommandStream(Context ctx, String command, ArrayList<String> params) throws MatrixException {
        return new StringReader(exec(ctx, command, params.toArray(new String[0])));
    }
}
