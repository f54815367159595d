package com.matrixone.apps.domain;

/**
 * Stand-in for the host platform: names of the application framework's schema (as in host-schema.txt).
 */
public interface DomainConstants {
    String ATTRIBUTE_TITLE = "Title";
    String FORMAT_GENERIC = "generic";
    String RELATIONSHIP_SUBVAULTS = "Sub Vaults";
    String RELATIONSHIP_VAULTED_OBJECTS_REV2 = "Vaulted Documents Rev2";
    String TYPE_DOCUMENT = "Document";
    String TYPE_WORKSPACE_VAULT = "Workspace Vault";
}
