package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: options of a transaction start.
 */
public class TransactionParameters {

    private boolean update;
    private final Map<String, String> data = new LinkedHashMap<>();

    public static TransactionParameters getParams() {
        return new TransactionParameters();
    }

    public TransactionParameters setUpdate(boolean update) {
        this.update = update;
        return this;
    }

    public TransactionParameters setData(Context ctx, String key, String value) throws MatrixException {
        data.put(key, value);
        ctx.setCustomData(key, value);
        return this;
    }

    boolean isUpdate() {
        return update;
    }
}
