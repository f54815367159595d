package com.lanvebex.vplm.commit;

/**
 * Stand-in for the host platform: the outcome of a modeler session flush.
 */
public class CommitReport {

    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    private final String globalStatus;
    private final String message;

    public CommitReport(String globalStatus, String message) {
        this.globalStatus = globalStatus;
        this.message = message;
    }

    public String getGlobalStatus() {
        return globalStatus;
    }

    @Override
    public String toString() {
        return globalStatus + (message.isEmpty() ? "" : ": " + message);
    }
}
