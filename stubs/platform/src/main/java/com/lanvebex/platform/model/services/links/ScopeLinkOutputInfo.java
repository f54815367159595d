package com.lanvebex.platform.model.services.links;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

/**
 * Stand-in for the host platform: the outcome of creating one scope link.
 */
public class ScopeLinkOutputInfo {

    public enum errorStatus {
        ok, noExistingScope, notAuthorizedByBL, patternNOTAuthorized
    }

    private final errorStatus errorStatusValue;
    private final INavBusObject connection;
    private final String messageFromBL;

    public ScopeLinkOutputInfo(errorStatus errorStatusValue, INavBusObject connection, String messageFromBL) {
        this.errorStatusValue = errorStatusValue;
        this.connection = connection;
        this.messageFromBL = messageFromBL;
    }

    public errorStatus getErrorStatusValue() {
        return errorStatusValue;
    }

    /** The scope link created, or null. */
    public INavBusObject getConnection() {
        return connection;
    }

    public String getMessageFromBL() {
        return messageFromBL;
    }
}
