package com.lanvebex.enovia.versioning.util;

/**
 * Stand-in for the host platform: the versioning services' exception.
 */
public class ENOVersioningException extends Exception {
    private static final long serialVersionUID = 1L;

    public ENOVersioningException(String message) {
        super(message);
    }
}
