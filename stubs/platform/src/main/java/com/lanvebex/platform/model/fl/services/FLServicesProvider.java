package com.lanvebex.platform.model.fl.services;

import java.util.List;

import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.services.NavigationServicesProvider;

import hoststub.Kernel;
import hoststub.Plm;

/**
 * Stand-in for the host platform: functional/logical navigation services, which make expand profiles.
 */
public class FLServicesProvider {

    public static FLNavigationServices getFLNavigationServices() {
        return new FLNavigationServices();
    }

    /** The functional/logical navigation services. */
    public static class FLNavigationServices {

        /**
         * A profile keeping the instances of the given relationships (and their kinds) whose
         * references are of the given types, and that pass the configuration filter (see Plm.passes).
         */
        public IExpandProfile createFLExpandProfile(boolean withInstances, boolean withPorts, short depth, List<String> referenceTypes,
                List<String> instanceTypes, String typeFilter, String attributeFilter, String configurationFilter) {
            return new Profile(referenceTypes, instanceTypes, configurationFilter);
        }
    }

    /** An expand profile. */
    public static final class Profile implements IExpandProfile, NavigationServicesProvider.ChildFilter {
        private final List<String> referenceTypes;
        private final List<String> instanceTypes;
        private final String filter;

        Profile(List<String> referenceTypes, List<String> instanceTypes, String filter) {
            this.referenceTypes = referenceTypes;
            this.instanceTypes = instanceTypes;
            this.filter = filter;
        }

        @Override
        public boolean keeps(Kernel.Rel instance) {
            Kernel k = Kernel.get();
            return kindOfOne(k.relations, instance.type, instanceTypes) && kindOfOne(k.types, instance.to.type, referenceTypes)
                    && Plm.passes(instance, filter);
        }

        private static boolean kindOfOne(java.util.Map<String, Kernel.TypeDef> kind, String type, List<String> names) {
            if (names == null || names.isEmpty()) return true;
            for (String n : names) if (Kernel.get().isKindOf(kind, type, n)) return true;
            return false;
        }
    }
}
