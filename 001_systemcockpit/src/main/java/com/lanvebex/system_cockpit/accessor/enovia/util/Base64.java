package com.lanvebex.system_cockpit.accessor.enovia.util;

/**
 * Base64 coding of the HTTP Basic authorization header.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        // Standard alphabet with padding and no line breaks; decode rejects anything else.
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
