package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hoststub.Kernel;
import hoststub.Kernel.TypeDef;
import hoststub.Plm;
import matrix.db.Context;

/**
 * Stand-in for the host platform: gives the dictionary, read from the kernel's schema (host-schema.txt):
 * types and relationships are the classes and relation classes, with their lineage (isKindOf), their
 * attributes, their core type (the CoreType property, "CBPType" without one) and the interfaces that
 * extend them (interfaces naming them in their types or relationships). New typing is activated when
 * a type of the schema has the property NewTyping:Yes.
 */
public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return new Dictionary();
    }

    private static final class Dictionary implements IPLMDictionaryPublicItf {

        @Override
        public IPLMDictionaryPublicClassItf getClass(Context ctx, String name) {
            Kernel k = Kernel.get();
            if (k.types.containsKey(name)) return new DictClass(k.types, k.types.get(name));
            if (k.relations.containsKey(name)) return new DictClass(k.relations, k.relations.get(name));
            return null;
        }

        @Override
        public IPLMDictionaryPublicRelationClassItf getRelationClass(Context ctx, String name) {
            Kernel k = Kernel.get();
            return k.relations.containsKey(name) ? new DictRelationClass(k.relations.get(name)) : null;
        }

        @Override
        public boolean isKindOfType(Context ctx, String type, String ancestor) {
            Kernel k = Kernel.get();
            Map<String, TypeDef> kind = k.types.containsKey(type) ? k.types : k.relations;
            return k.isKindOf(kind, type, ancestor);
        }

        @Override
        public boolean isNewTypingActivated(Context ctx) {
            for (TypeDef t : Kernel.get().types.values()) if ("Yes".equals(t.properties.get("NewTyping"))) return true;
            return false;
        }
    }

    private static List<IPLMDictionaryPublicAttributeItf> attributes(Map<String, TypeDef> kind, TypeDef t, boolean inherited) {
        List<IPLMDictionaryPublicAttributeItf> res = new ArrayList<>();
        List<TypeDef> owners = inherited ? Kernel.get().lineage(kind, t.name) : List.of(t);
        for (TypeDef owner : owners) for (String a : owner.attributes) res.add(new DictAttribute(a));
        return res;
    }

    /** The interfaces naming the type (or, inherited, one of its ancestors) among theirs. */
    private static List<IPLMDictionaryPublicInterfaceItf> extending(Map<String, TypeDef> kind, TypeDef t, boolean inherited) {
        Kernel k = Kernel.get();
        List<TypeDef> owners = inherited ? k.lineage(kind, t.name) : List.of(t);
        List<IPLMDictionaryPublicInterfaceItf> res = new ArrayList<>();
        for (TypeDef itf : k.interfaces.values()) {
            for (TypeDef owner : owners) {
                if ((kind == k.types ? itf.types : itf.relations).contains(owner.name)) {
                    res.add(new DictInterface(itf));
                    break;
                }
            }
        }
        return res;
    }

    private static final class DictClass implements IPLMDictionaryPublicClassItf {
        private final Map<String, TypeDef> kind;
        private final TypeDef type;

        DictClass(Map<String, TypeDef> kind, TypeDef type) {
            this.kind = kind;
            this.type = type;
        }

        @Override
        public String getName() {
            return type.name;
        }

        @Override
        public boolean isKindOf(Context ctx, String name) {
            return Kernel.get().isKindOf(kind, type.name, name);
        }

        @Override
        public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) {
            return attributes(kind, type, inherited);
        }

        @Override
        public String getCoreType(Context ctx) {
            return Plm.coreType(kind, type.name);
        }

        @Override
        public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean inherited) {
            return extending(kind, type, inherited);
        }
    }

    private static final class DictRelationClass implements IPLMDictionaryPublicRelationClassItf {
        private final TypeDef type;

        DictRelationClass(TypeDef type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return type.name;
        }

        @Override
        public boolean isKindOf(Context ctx, String name) {
            return Kernel.get().isKindOf(Kernel.get().relations, type.name, name);
        }

        @Override
        public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean inherited) {
            return extending(Kernel.get().relations, type, inherited);
        }
    }

    private static final class DictInterface implements IPLMDictionaryPublicInterfaceItf {
        private final TypeDef itf;

        DictInterface(TypeDef itf) {
            this.itf = itf;
        }

        @Override
        public String getName() {
            return itf.name;
        }

        @Override
        public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) {
            return attributes(Kernel.get().interfaces, itf, inherited);
        }

        @Override
        public Object getPropertyValue(Context ctx, String key) {
            return itf.properties.get(key);
        }
    }

    private static final class DictAttribute implements IPLMDictionaryPublicAttributeItf {
        private final String fullName;

        DictAttribute(String fullName) {
            this.fullName = fullName;
        }

        @Override
        public String getName() {
            return Kernel.shortName(fullName);
        }

        @Override
        public String getFullName(Context ctx) {
            return fullName;
        }
    }
}
