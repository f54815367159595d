package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.Map;

import hoststub.Kernel;
import matrix.db.Context;

/**
 * Stand-in for the host platform: hands out the dictionary. Its classes are the kernel schema's types
 * and relationships (implement connections are kernel relationships).
 */
public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return DICTIONARY;
    }

    private static Map<String, Kernel.TypeDef> kindOf(String name) {
        Kernel k = Kernel.get();
        return k.types.containsKey(name) ? k.types : k.relations.containsKey(name) ? k.relations : null;
    }

    private static final IPLMDictionaryPublicItf DICTIONARY = new IPLMDictionaryPublicItf() {

        @Override
        public IPLMDictionaryPublicClassItf getClass(Context ctx, String name) {
            Map<String, Kernel.TypeDef> kind = kindOf(name);
            return kind == null ? null : new IPLMDictionaryPublicClassItf() {

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public boolean isKindOf(Context ctx, String ancestor) {
                    return Kernel.get().isKindOf(kind, name, ancestor);
                }
            };
        }

        @Override
        public boolean isKindOfType(Context ctx, String type, String ancestor) {
            Map<String, Kernel.TypeDef> kind = kindOf(type);
            return kind != null && Kernel.get().isKindOf(kind, type, ancestor);
        }
    };
}
