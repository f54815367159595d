package com.lanvebex.system_cockpit.implementLinks.rest.model;

import java.util.ArrayList;

/**
 * Static helpers for implement-link paths.
 */
public class ImplementLinksUtil {

    /**
     * Sépare un instance path constitué d'id. Attention : n'utilise pas de
     * StringTokenizer car cette classe n'a pas de contrat et ne garantit pas de
     * renvoyer les "tokens" vides (causant ainsi des IndexOutOfBoundException lors de
     * l'accès à un tableau).
     * @param instancePath instance path
     * @param ids liste des enfants
     * @param pos position de départ
     */
    public static void splitInstancePath(String instancePath, ArrayList<String> ids, int pos) {
        // Recurses once per '-' separator, for example "a-b--c" gives [a, b, "", c].
        int idx = instancePath.indexOf('-', pos);
        // A '-' at index 0 is treated like no separator, so "-a" yields ["-a"]; a trailing '-'
        // gives a final empty string.
        if (idx > 0) {
            ids.add(instancePath.substring(pos, idx));
            splitInstancePath(instancePath, ids, idx + 1);
        } else {
            if (pos == 0) {
                ids.add(instancePath);
            } else {
                ids.add(instancePath.substring(pos));
            }
        }
    }
}
