package com.lanvebex.system_cockpit.connector.enovia.common;

import java.lang.reflect.Constructor;

/**
 * Enovia client (local db or remote web service) factory.
 */

public class EnoviaClientFactory {

    public static EnoviaClient createRemoteClient(String serverUrl, String user, String password,
                                                  String vault, String domain) throws EnoviaException
    {
        return new EnoviaSmmClient(serverUrl, user, password, vault, domain);
    }

    public static EnoviaClient createRemoteClientWithTicket(String serverUrl, String ticket) throws EnoviaException
    {
        return new EnoviaSmmClient(serverUrl, ticket);
    }

    /**
     * Loads the local client by reflection, so no compile-time dependency on a given version is
     * needed. It tries the (String, String[]) constructor first and falls back to the no-arg one.
     */
    public static EnoviaClient createLocalClient(String version, String vaultUser, String[] ctx)
            throws EnoviaException
    {
        Class<?> currentClientClass = getLocalClientClass(version);

        EnoviaClient client;
        try {
            // Using the constructor with parameters
            Constructor<?> constructor = currentClientClass.getConstructor(String.class, String[].class);
            client = (EnoviaClient) constructor.newInstance(vaultUser, ctx);
        } catch (Exception e) {
            try {
                // Using the empty constructor
                Constructor<?> constructor = currentClientClass.getConstructor();
                client = (EnoviaClient) constructor.newInstance();
            } catch (Exception e1) {
                // Only the fallback failure is reported, so the cause of the first attempt is
                // lost. An unknown version gives a null class, and the NullPointerException that
                // follows ends up here too.
                throw new EnoviaException(e1);
            }
        }

        return client;
    }


    /**
     * The version is added to the class name as a suffix; null or empty uses the base name.
     * Returns null when the class cannot be found.
     */
    protected static Class<?> getLocalClientClass(String version) {
        String baseClientClassName = "com.lanvebex.system_cockpit.connector.enovia.common.EnoviaContextClient";
        if (version != null && !"".equals(version)) {
            baseClientClassName = baseClientClassName + version;
        }

        Class<?> currentClientClass;
        try {
            currentClientClass = Class.forName(baseClientClassName);
        } catch (ClassNotFoundException e) {
            currentClientClass = null;
        }
        return currentClientClass;
    }

}
