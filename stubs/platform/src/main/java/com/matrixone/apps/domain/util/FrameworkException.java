package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: the application framework's checked exception.
 */
public class FrameworkException extends MatrixException {
    private static final long serialVersionUID = 1L;

    public FrameworkException(String message) {
        super(message);
    }

    public FrameworkException(Throwable cause) {
        super(cause);
    }
}
