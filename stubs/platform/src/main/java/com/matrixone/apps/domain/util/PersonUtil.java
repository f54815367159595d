/*
 * setToolbarPreference only checks that the person exists and, unlike the host platform, stores no
 * preference.
 */
package com.matrixone.apps.domain.util;

import java.util.Vector;

import hoststub.Kernel;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: a person's security contexts, read from the stand-in persons.
 */
public class PersonUtil {

    private static Kernel.Person person(Context ctx) throws FrameworkException {
        Kernel.Person p = Kernel.get().person(ctx.getUser());
        if (p == null) throw new FrameworkException("Person '" + ctx.getUser() + "' does not exist");
        return p;
    }

    public static String getDefaultSecurityContext(Context ctx) throws MatrixException {
        return person(ctx).defaultContext;
    }

    public static void setDefaultSecurityContext(Context ctx, String securityContext) throws MatrixException {
        Kernel.Person p = person(ctx);
        String name = securityContext.startsWith("ctx::") ? securityContext.substring(5) : securityContext;
        if (!p.contexts.contains(name)) throw new FrameworkException("Security context '" + name + "' is not assigned to " + p.name);
        p.defaultContext = name;
    }

    public static Vector<String> getSecurityContextAssignments(Context ctx) throws FrameworkException {
        Vector<String> res = new Vector<>();
        for (String c : person(ctx).contexts) res.add("ctx::" + c);
        return res;
    }

    public static void setToolbarPreference(Context ctx, String toolbar) throws MatrixException {
        person(ctx);
    }
}
