package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the dictionary.
 */
public interface IPLMDictionaryPublicItf {

    /** The class of a type (or of a relationship) name; null when unknown. */
    IPLMDictionaryPublicClassItf getClass(Context ctx, String name) throws MatrixException;

    /** The relation class of a relationship name; null when unknown. */
    IPLMDictionaryPublicRelationClassItf getRelationClass(Context ctx, String name) throws MatrixException;

    boolean isNewTypingActivated(Context ctx) throws MatrixException;

    boolean isKindOfType(Context ctx, String type, String ancestor) throws MatrixException;
}
