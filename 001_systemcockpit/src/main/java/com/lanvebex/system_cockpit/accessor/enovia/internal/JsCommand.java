/*
 * Plain data holder pairing a command string with its string parameters.
 */
package com.lanvebex.system_cockpit.accessor.enovia.internal;

/**
 * JSON command format.
 */
public class JsCommand
{
  public String command;
  public String[] parameters;
}
