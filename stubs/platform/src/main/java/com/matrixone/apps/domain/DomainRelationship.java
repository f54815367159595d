package com.matrixone.apps.domain;

/**
 * Stand-in for the host platform: a connection of the kernel, named by id or physical id.
 */
public class DomainRelationship {

    private final String id;

    public DomainRelationship(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
