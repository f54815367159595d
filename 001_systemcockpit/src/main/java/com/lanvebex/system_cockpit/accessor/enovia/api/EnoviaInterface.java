/*
 * Extends the type record with two string arrays of names, public and unvalidated.
 */
package com.lanvebex.system_cockpit.accessor.enovia.api;

/**
 * Enovia interface metadata.
 */
public class EnoviaInterface extends EnoviaType
{
    public String[] types;
    public String[] relations;
}
