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
     * @param n instance path
     * @param p liste des enfants
     * @param pos position de départ
     */
    public static void splitInstancePath(String n, ArrayList<String> p, int pos) {
        // Recurses once per '-' separator, for example "a-b--c" gives [a, b, "", c].
        int idx = n.indexOf('-', pos);
        // A '-' at index 0 is treated like no separator, so "-a" yields ["-a"]; a trailing '-'
        // gives a final empty string.
        if (idx > 0) {
            p.add(n.substring(pos, idx));
            splitInstancePath(n, p, idx + 1);
        } else {
            if (pos == 0) {
                p.add(n);
            } else {
                p.add(n.substring(pos));
            }
        }
    }
}
