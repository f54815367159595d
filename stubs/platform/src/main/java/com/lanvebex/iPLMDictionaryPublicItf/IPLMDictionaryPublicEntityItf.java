package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: an entity of the dictionary (a type or relationship of the kernel schema).
 */
public interface IPLMDictionaryPublicEntityItf {

    String getName();

    boolean isKindOf(Context ctx, String ancestor) throws MatrixException;
}
