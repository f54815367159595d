package com.lanvebex.system_cockpit.connector.enovia.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Enovia client (local db or remote web service) factory.
 */

public class EnoviaClientFactory {

    public static EnoviaClient createRemoteClient(String serverUrl, String user, String password,
                                                  String vault, String sessionCookie) throws EnoviaException
    {
        return new EnoviaSmmClient(serverUrl, user, password, vault, sessionCookie);
    }

    public static EnoviaClient createRemoteClientWithTicket(String serverUrl, String ticket) throws EnoviaException
    {
        return new EnoviaSmmClient(serverUrl, ticket);
    }

    /**
     * Loads the local client by reflection, so no compile-time dependency on a given version is
     * needed. It tries the (String, String[]) constructor first and falls back to the no-arg one
     * when the class has none; a failure of the constructor itself is reported with its cause.
     */
    public static EnoviaClient createLocalClient(String version, String serverUrl, String[] credentials)
            throws EnoviaException
    {
        Class<?> currentClientClass = getLocalClientClass(version);

        EnoviaClient client;
        try {
            // Using the constructor with parameters
            Constructor<?> constructor = currentClientClass.getConstructor(String.class, String[].class);
            client = (EnoviaClient) constructor.newInstance(serverUrl, credentials);
        } catch (NoSuchMethodException e) {
            try {
                // Using the empty constructor
                Constructor<?> constructor = currentClientClass.getConstructor();
                client = (EnoviaClient) constructor.newInstance();
            } catch (Exception e1) {
                throw new EnoviaException(e1);
            }
        } catch (Exception e) {
            throw new EnoviaException(e instanceof InvocationTargetException ? e.getCause() : e);
        }

        return client;
    }


    /**
     * The version is added to the class name as a suffix; null or empty uses the base name.
     * A class that cannot be found is reported with its name.
     */
    protected static Class<?> getLocalClientClass(String version) throws EnoviaException {
        String baseClientClassName = "com.lanvebex.system_cockpit.connector.enovia.common.EnoviaContextClient";
        if (version != null && !"".equals(version)) {
            baseClientClassName = baseClientClassName + version;
        }

        Class<?> currentClientClass;
        try {
            currentClientClass = Class.forName(baseClientClassName);
        } catch (ClassNotFoundException e) {
            throw new EnoviaException(e);
        }
        return currentClientClass;
    }

}
