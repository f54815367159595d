/*
 * Holds an HTTP-style code and message for an error reply, set directly or derived from an
 * exception. The overload is picked by the argument's static type: CommonWebException and
 * ImplementLinkServiceException keep their own code and message, IOException and RuntimeException
 * map to 404, and MatrixException maps to 500.
 */
package com.lanvebex.system_cockpit.implementLinks.rest.model;

import com.lanvebex.platform.model.CommonWebException;

import java.io.IOException;

import matrix.util.MatrixException;

public class ImplementLinkServiceExceptionResponse {

    public int code;
    public String message;

    public ImplementLinkServiceExceptionResponse() {
    }

    /**
     * @param code code
     * @param message message
     */
    public ImplementLinkServiceExceptionResponse(int code, String message) {
        this.message = message;
        this.code = code;
    }

    /**
     * Here the runtime type is checked, so wrapped service and web exceptions keep their code. Any
     * other exception gets 500, so an IOException passed as a plain Exception yields 500 rather
     * than 404.
     */
    public ImplementLinkServiceExceptionResponse(Exception e) {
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
     * Reached only when the argument's static type is IOException.
     */
    public ImplementLinkServiceExceptionResponse(IOException e) {
        this.message = e.getMessage();
        this.code = 404;
    }

    public ImplementLinkServiceExceptionResponse(RuntimeException e) {
        this.message = e.getMessage();
        this.code = 404;
    }

    public ImplementLinkServiceExceptionResponse(MatrixException e) {
        this.message = e.getMessage();
        this.code = 500;
    }

    public ImplementLinkServiceExceptionResponse(CommonWebException e) {
        this.message = e.getInternalMessage();
        this.code = e.getHttpCode();
    }

    public ImplementLinkServiceExceptionResponse(ImplementLinkServiceException e) {
        this.message = e.message;
        this.code = e.code;
    }
}
