package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a class of the dictionary.
 */
public interface IPLMDictionaryPublicClassItf extends IPLMDictionaryPublicEntityItf {

    List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) throws MatrixException;

    String getCoreType(Context ctx) throws MatrixException;

    List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean inherited) throws MatrixException;
}
