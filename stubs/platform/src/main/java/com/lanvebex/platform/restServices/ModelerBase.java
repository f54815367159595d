package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.ws.rs.core.Application;

/**
 * Stand-in for the host platform: the base of the modelers' JAX-RS applications; the application's
 * resource classes are its services.
 */
public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return new LinkedHashSet<>(Arrays.asList(getServices()));
    }
}
