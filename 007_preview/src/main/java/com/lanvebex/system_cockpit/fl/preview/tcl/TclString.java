package com.lanvebex.system_cockpit.fl.preview.tcl;

/**
 * String TclObject
 */
public interface TclString extends TclObject
{
    /**
     * @return false since this object is not an array
     */
    default boolean isArray()
    {
        // Strings and arrays are disjoint, so casting a TclString to TclArray is never valid.
        return false;
    }

    /**
     * @return true, since this object is a string
     */
    default boolean isString()
    {
        return true;
    }

    /**
     * Get the String value
     */
    String asString();
}
