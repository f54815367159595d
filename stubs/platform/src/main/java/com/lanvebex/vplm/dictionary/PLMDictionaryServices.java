package com.lanvebex.vplm.dictionary;

/**
 * Stand-in for the host platform: tells plain business (CBP) type names, as PLM ids carry them
 * ("Class/..." for objects, "RelationClass/..." for connections), from modeler types.
 */
public class PLMDictionaryServices {

    public static boolean isCBPType(String typeName) {
        return typeName.startsWith("Class/") || typeName.startsWith("RelationClass/");
    }
}
