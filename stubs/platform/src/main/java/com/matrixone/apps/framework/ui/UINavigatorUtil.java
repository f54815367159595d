package com.matrixone.apps.framework.ui;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: a type's icon file, from the type's {@code IconSmall} property
 * or the nearest ancestor's.
 */
public class UINavigatorUtil {

    public static String getTypeIconProperty(Context ctx, String type, String size) {
        Kernel k = Kernel.get();
        String key = "Icon" + Character.toUpperCase(size.charAt(0)) + size.substring(1);
        for (Kernel.TypeDef t : k.lineage(k.types, type)) {
            if (t.properties.containsKey(key)) return t.properties.get(key);
        }
        return "iconSmallDefault.gif";
    }
}
