package com.lanvebex.vplm.modeler.exception;

/**
 * Stand-in for the host platform: the modeler's checked exception (not a kernel exception).
 */
public class PLMxModelerException extends Exception {
    private static final long serialVersionUID = 1L;

    public PLMxModelerException(String message, String origin) {
        super(message);
    }
}
