package com.lanvebex.platform.model.services.links;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

/**
 * Stand-in for the host platform: the outcome of creating or deleting one implement link.
 */
public class LinkOutputAndErrorInfo {

    public enum status {
        succeeded, failed, ILPathInvalid, noExistingScope, notAuthorizedByBL, patternNOTAuthorized
    }

    private final status statusValue;
    private final INavBusObject connection;
    private final String messageFromBL;

    public LinkOutputAndErrorInfo(status statusValue, INavBusObject connection, String messageFromBL) {
        this.statusValue = statusValue;
        this.connection = connection;
        this.messageFromBL = messageFromBL;
    }

    public status getStatusValue() {
        return statusValue;
    }

    /** The link created, or null. */
    public INavBusObject getConnection() {
        return connection;
    }

    public String getMessageFromBL() {
        return messageFromBL;
    }
}
