package com.lanvebex.SNResourceServices;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: a type's icon path from the type's {@code SNIcon} property;
 * null when the type has none.
 */
public class SNResourceServices {

    public enum SNIconSize { SMALL }

    public static String getTypeIconProperty(Context ctx, String type, SNIconSize size) {
        Kernel.TypeDef t = Kernel.get().types.get(type);
        return t == null ? null : t.properties.get("SNIcon");
    }
}
