package com.lanvebex.vplm.data.stream;

/**
 * Stand-in for the host platform: named stream content to write.
 */
public class PLMxByteData {

    private final String name;
    private final byte[] data;

    public PLMxByteData(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
