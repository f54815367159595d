package matrix.db;

import java.util.List;

import hoststub.Kernel;
import hoststub.Select;

/**
 * Stand-in for the host platform: a connection of the kernel with its selects, and the object at the
 * other end (the target) of an expansion.
 */
public class RelationshipWithSelect {

    private final Kernel.Rel rel;
    private final Kernel.Bus target;
    private final short level;

    RelationshipWithSelect(Kernel.Rel rel, Kernel.Bus target, short level) {
        this.rel = rel;
        this.target = target;
        this.level = level;
    }

    public short getLevel() {
        return level;
    }

    public String getSelectData(String select) {
        return first(Select.values(rel, select));
    }

    public String getTargetSelectData(String select) {
        return first(Select.values(target, select));
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? "" : values.get(0);
    }
}
