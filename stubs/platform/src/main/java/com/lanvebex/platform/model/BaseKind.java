package com.lanvebex.platform.model;

/**
 * Stand-in for the host platform: what an {@link Oxid} names, a business object or a connection.
 */
public enum BaseKind {
    businessobject, connection
}
