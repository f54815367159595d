package matrix.db;

import matrix.util.StringList;

/**
 * Stand-in for the host platform: the options of a business object expansion
 * ({@link BusinessObject#getExpansionIterator}).
 */
public class ExpandParams {

    boolean getFrom;
    String relPattern = "*";
    boolean derivedTypes;
    short recurse = 1;

    public static ExpandParams getParams() {
        return new ExpandParams();
    }

    public ExpandParams setGetFrom(boolean getFrom) {
        this.getFrom = getFrom;
        return this;
    }

    public ExpandParams setRelPattern(String relPattern) {
        this.relPattern = relPattern;
        return this;
    }

    public ExpandParams setDerivedTypes(boolean derivedTypes) {
        this.derivedTypes = derivedTypes;
        return this;
    }

    /** Levels to expand; 0 expands all. */
    public ExpandParams setRecurse(short recurse) {
        this.recurse = recurse;
        return this;
    }

    /** The stand-in evaluates any select on demand (see {@link RelationshipWithSelect}). */
    public ExpandParams setBusSelects(StringList selects) {
        return this;
    }

    public ExpandParams setRelSelects(StringList selects) {
        return this;
    }
}
