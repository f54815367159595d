package com.matrixone.datamigration.mt;

/**
 * Stand-in for the host platform: the data-migration framework's report of a run, handed to the plug-in's close.
 */
public class MTReporting {
}
