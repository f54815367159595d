package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a class or relation class of the dictionary.
 */
public interface IPLMDictionaryPublicEntityItf {

    String getName();

    boolean isKindOf(Context ctx, String name) throws MatrixException;
}
