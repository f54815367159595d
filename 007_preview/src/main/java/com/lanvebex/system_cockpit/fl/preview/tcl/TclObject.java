package com.lanvebex.system_cockpit.fl.preview.tcl;

/**
 * Interface for PLM TclObjects
 */
public interface TclObject
{
    /**
     * Exactly one of isString and isArray is true for every TclString and TclArray, so callers
     * branch on it before casting.
     */
    boolean isString();

    boolean isArray();

    /**
     * The size of the TCLObject, number of characters for String and number of elements for Arrays
     */
    int size();

    /**
     * Get the String representation of the object
     */
    String asString();
}
