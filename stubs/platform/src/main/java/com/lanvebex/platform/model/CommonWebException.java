package com.lanvebex.platform.model;

/**
 * Stand-in for the host platform: the modeler web services' exception, with an HTTP code.
 */
public class CommonWebException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int httpCode;

    public CommonWebException(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    public String getInternalMessage() {
        return getMessage();
    }

    public int getHttpCode() {
        return httpCode;
    }
}
