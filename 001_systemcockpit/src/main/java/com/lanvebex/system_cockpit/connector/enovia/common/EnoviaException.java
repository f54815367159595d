package com.lanvebex.system_cockpit.connector.enovia.common;

/**
 * Exception thrown by the Enovia client
 */

@SuppressWarnings("nls")
public class EnoviaException extends Exception
{
    private static final long serialVersionUID= 1L;
    public EnoviaException() {/* Nothing to do */ }
    public EnoviaException(Throwable cause) { super(cause); }
    public EnoviaException(String message) { super(message); }
}
