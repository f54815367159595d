/*
 * Checked EnoviaException subtype with no state of its own; its constructors just forward a cause
 * or message.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

public class EnoviaAuthenticationException extends EnoviaException
{
    private static final long serialVersionUID= 1L;
    public EnoviaAuthenticationException()  {}
    public EnoviaAuthenticationException(Throwable cause) { super(cause); }
    public EnoviaAuthenticationException(String  message) { super(message); }
}
