package com.matrixone.datamigration.mt;

/**
 * Stand-in for the host platform: the data-migration framework's run parameters (the plug-in reads none).
 */
public class MTParameters {
}
