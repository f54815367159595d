package com.lanvebex.vplm.config.nav.constants;

/**
 * Stand-in for the host platform: names of the configuration services.
 */
public class ConfigurationConstants {

    /** Configuration criteria. */
    public static class Criteria {
        public static final String FEATURES = "Features";
    }
}
