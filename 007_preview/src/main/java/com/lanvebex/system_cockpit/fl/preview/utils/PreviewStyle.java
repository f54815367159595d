/*
 * Stores one Style array per class in a map: setStyles replaces any earlier array for that class,
 * and getStyles returns null for a class that was never set.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

import com.lanvebex.system_cockpit.fl.preview.model.Style;

import java.util.HashMap;
import java.util.Map;

public class PreviewStyle
{
    private Map<Class<?>, Style[]> _styles = new HashMap<>();

    public PreviewStyle()
    {

    }

    public void setStyles(Class<?> clazz, Style[] styles)
    {
        _styles.put(clazz, styles);
    }

    public Style[] getStyles(Class<?> clazz)
    {
        return _styles.get(clazz);
    }
}
