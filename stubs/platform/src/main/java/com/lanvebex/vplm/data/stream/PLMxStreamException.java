package com.lanvebex.vplm.data.stream;

/**
 * Stand-in for the host platform: a failure on a representation stream.
 */
public class PLMxStreamException extends Exception {
    private static final long serialVersionUID = 1L;

    public PLMxStreamException(String message) {
        super(message);
    }
}
