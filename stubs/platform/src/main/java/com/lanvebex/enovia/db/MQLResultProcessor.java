package com.lanvebex.enovia.db;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: receives the output of a streamed MQL command chunk by chunk.
 */
public abstract class MQLResultProcessor {

    /** @return true to receive the next chunk */
    public abstract boolean processChunk(Context ctx, byte[] chunk) throws MatrixException;
}
