package matrix.db;

import hoststub.Kernel;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a policy of the kernel's schema, with its revision sequences.
 */
public class Policy {

    private final String name;

    public Policy(String name) {
        this.name = name;
    }

    private Kernel.PolicyDef def() throws MatrixException {
        Kernel.PolicyDef p = Kernel.get().policies.get(name);
        if (p == null) throw new MatrixException("Policy '" + name + "' does not exist");
        return p;
    }

    public String getName() {
        return name;
    }

    public String delimiter(Context ctx) throws MatrixException {
        return def().delimiter;
    }

    /** The revision at the given places of the major and minor sequences. */
    public String getRevisionString(Context ctx, int major, int minor) throws MatrixException {
        Kernel.PolicyDef p = def();
        String[] majors = p.majorSequence.split(",");
        if (major < 0 || major >= majors.length) throw new MatrixException("No revision " + major + " in policy " + name);
        if (p.minorSequence.isEmpty()) return majors[major].trim();
        String[] minors = p.minorSequence.split(",");
        if (minor < 0 || minor >= minors.length) throw new MatrixException("No minor revision " + minor + " in policy " + name);
        return majors[major].trim() + p.delimiter + minors[minor].trim();
    }
}
