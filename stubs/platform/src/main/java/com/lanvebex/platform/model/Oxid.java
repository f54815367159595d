package com.lanvebex.platform.model;

import java.util.Objects;

/**
 * Stand-in for the host platform: the identifier of an object or connection in the web model services.
 */
public class Oxid {

    private final String physicalid;

    public Oxid(String physicalid) {
        this.physicalid = physicalid;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oxid && Objects.equals(((Oxid) o).physicalid, physicalid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(physicalid);
    }
}
