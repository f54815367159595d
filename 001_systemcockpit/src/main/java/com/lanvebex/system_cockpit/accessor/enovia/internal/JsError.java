package com.lanvebex.system_cockpit.accessor.enovia.internal;

/**
 * JSON error format.
 */
public class JsError
{
  /**
   * Numeric error code returned by the server.
   */
  public int code;
  public String message;
}
