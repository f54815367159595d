package com.lanvebex.system_cockpit.fl.preview.tcl;

import java.util.List;

/**
 * Array of objects
 */
public interface TclArray extends TclObject, Iterable<TclObject>
{
    /**
     * @return true, since this object is an array
     */
    default boolean isArray()
    {
        return true;
    }

    /**
     * @return false, since this object is an array
     */
    default boolean isString()
    {
        return false;
    }

    /**
     * First level arrays can be formatted " { objectDesc1 Value1 } {objectDesc2 { Value2 } }", so elements may be
     * either TclString or TclArray objects.
     */
    public String getString(int index);

    /**
     * Returns the element at the index as an array; callers check isArray first, as extractElement
     * does before reading the last element.
     */
    public TclArray getArray(int index);

    public TclObject get(int index);

    /**
     * Searches the element of this array whose group name is the specified one
     * @param groupName
     * @return null if element with group name specified is not found in array else it returns associated TCLArray
     */
    public TclArray searchGroupNamed(String groupName);

    /**
     * Splits this array into one sub-array per object descriptor.
     */
    List<TclArray> splitObjectDescriptor();
}
