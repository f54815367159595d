package com.lanvebex.platform.model;

/**
 * Stand-in for the host platform: the web model services' checked exception.
 */
public class CommonWebException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int httpCode;

    public CommonWebException(String message, int httpCode) {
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
