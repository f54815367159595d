package com.lanvebex.enovia.db;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: runs an MQL command and hands its output on in byte chunks.
 */
public class MQLResultStream {

    private static final int CHUNK = 8192;

    public static void runCommand(Context ctx, MQLResultProcessor processor, boolean history, boolean tcl, String command,
            String... params) throws MatrixException {
        byte[] out = MQLCommand.exec(ctx, command, params).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < out.length; i += CHUNK) {
            if (!processor.processChunk(ctx, Arrays.copyOfRange(out, i, Math.min(out.length, i + CHUNK)))) return;
        }
    }
}
