package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the dictionary, read from the kernel schema.
 */
public interface IPLMDictionaryPublicItf {

    /** The class of that name, or null when there is none. */
    IPLMDictionaryPublicClassItf getClass(Context ctx, String name) throws MatrixException;

    boolean isKindOfType(Context ctx, String type, String ancestor) throws MatrixException;
}
