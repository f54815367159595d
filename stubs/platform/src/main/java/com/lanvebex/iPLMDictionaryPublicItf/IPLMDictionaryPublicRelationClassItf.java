package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a relation class of the dictionary.
 */
public interface IPLMDictionaryPublicRelationClassItf extends IPLMDictionaryPublicEntityItf {

    List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean inherited) throws MatrixException;
}
