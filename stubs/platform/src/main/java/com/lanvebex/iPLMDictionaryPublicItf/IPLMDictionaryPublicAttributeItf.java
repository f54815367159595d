package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: an attribute of the dictionary (short and full name).
 */
public interface IPLMDictionaryPublicAttributeItf {

    String getName() throws MatrixException;

    String getFullName(Context ctx) throws MatrixException;
}
