package com.lanvebex.vplm.data.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: the streams of a representation in one format, kept as the
 * representation's files of that format in the kernel; stream n is its n-th file.
 */
public class PLMxStreamStorage {

    private final Kernel.Bus representation;
    private final String format;
    private String mode;

    public PLMxStreamStorage(Kernel.Bus representation, String format) {
        this.representation = representation;
        this.format = format;
    }

    /** Opens for reading ("r") a stream the format holds, or for writing ("w"), which creates it. */
    public void open(String mode) throws PLMxStreamException {
        synchronized (Kernel.get()) {
            if ("r".equals(mode) && !representation.files.containsKey(format)) throw new PLMxStreamException("No stream in format " + format);
        }
        this.mode = mode;
    }

    public void readStream(OutputStream out, int index) throws PLMxStreamException, IOException {
        if (!"r".equals(mode)) throw new PLMxStreamException("Stream not open for reading");
        List<byte[]> streams;
        synchronized (Kernel.get()) {
            streams = new ArrayList<>(representation.files.getOrDefault(format, new LinkedHashMap<>()).values());
        }
        if (index < 0 || index >= streams.size()) throw new PLMxStreamException("No stream " + index + " in format " + format);
        out.write(streams.get(index));
    }

    /** Writes the data as a stream of the format; with replace, it becomes the format's only stream. */
    public void writeStream(PLMxByteData data, boolean replace) throws PLMxStreamException {
        if (!"w".equals(mode)) throw new PLMxStreamException("Stream not open for writing");
        synchronized (Kernel.get()) {
            Map<String, byte[]> files = representation.files.computeIfAbsent(format, f -> new LinkedHashMap<>());
            if (replace) files.clear();
            files.put(data.getName(), data.getData());
        }
    }
}
