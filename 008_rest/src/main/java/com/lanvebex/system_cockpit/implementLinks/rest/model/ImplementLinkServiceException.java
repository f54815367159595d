package com.lanvebex.system_cockpit.implementLinks.rest.model;

import com.lanvebex.platform.model.CommonWebException;

import java.io.IOException;

import matrix.util.MatrixException;

/**
 * Carries an HTTP-like status code and message; the message is kept in its own field, not passed
 * to Exception, so getMessage() returns null.
 */
public class ImplementLinkServiceException extends Exception {

    private static final long serialVersionUID = 6102075236322846481L;
    public int code;
    public String message;

    public ImplementLinkServiceException() {
    }

    /**
     * @param code code
     * @param message message
     */
    public ImplementLinkServiceException(int code, String message) {
        this.message = message;
        this.code = code;
    }

    /**
     * Constructeur
     *
     * @param e la {@link Exception}
     */
    public ImplementLinkServiceException(Exception e) {
        // A CommonWebException or ImplementLinkServiceException keeps its own HTTP code and message.
        if (e instanceof CommonWebException) {
            this.message = ((CommonWebException) e).getInternalMessage();
            this.code = ((CommonWebException) e).getHttpCode();
        } else if (e instanceof ImplementLinkServiceException) {
            this.message = ((ImplementLinkServiceException) e).message;
            this.code = ((ImplementLinkServiceException) e).code;
        } else {
            this.message = e.getMessage();
            this.code = 500;
        }
    }

    /**
     * Constructeur
     *
     * @param e la {@link IOException}
     */
    public ImplementLinkServiceException(IOException e) {
        this.message = e.getMessage();
        this.code = 404;
    }

    /**
     * Constructeur
     *
     * @param e la {@link RuntimeException}
     */
    public ImplementLinkServiceException(RuntimeException e) {
        this.message = e.getMessage();
        this.code = 404;
    }

    /**
     * Constructeur
     *
     * @param e la {@link MatrixException}
     */
    public ImplementLinkServiceException(MatrixException e) {
        this.message = e.getMessage();
        this.code = 500;
    }

    /**
     * Constructeur
     *
     * @param e la {@link CommonWebException}
     */
    public ImplementLinkServiceException(CommonWebException e) {
        this.message = e.getInternalMessage();
        this.code = e.getHttpCode();
    }

    /**
     * Constructeur
     *
     * @param e la {@link ImplementLinkServiceException}
     */
    public ImplementLinkServiceException(ImplementLinkServiceException e) {
        this.message = e.message;
        this.code = e.code;
    }
}
