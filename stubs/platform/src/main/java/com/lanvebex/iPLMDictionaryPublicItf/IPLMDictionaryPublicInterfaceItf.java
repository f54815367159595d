package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: an interface (extension) of the dictionary.
 */
public interface IPLMDictionaryPublicInterfaceItf {

    String getName();

    List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) throws MatrixException;

    Object getPropertyValue(Context ctx, String key) throws MatrixException;
}
