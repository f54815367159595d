package com.lanvebex.platform.model;

import java.util.Objects;

import hoststub.Kernel;

/**
 * Stand-in for the host platform: the identifier of a business object or connection of the kernel,
 * by physical id.
 */
public class Oxid {

    private final String physicalid;
    private final BaseKind kind;
    private final String type;

    public Oxid(Kernel.Item item) {
        this.physicalid = item.physicalId;
        this.kind = item instanceof Kernel.Bus ? BaseKind.businessobject : BaseKind.connection;
        this.type = item.type;
    }

    public String getId() {
        return physicalid;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public BaseKind getKind() {
        return kind;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oxid && ((Oxid) o).physicalid.equals(physicalid) && ((Oxid) o).kind == kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(physicalid, kind);
    }

    @Override
    public String toString() {
        return physicalid;
    }
}
