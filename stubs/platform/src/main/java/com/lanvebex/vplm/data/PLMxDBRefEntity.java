package com.lanvebex.vplm.data;

/**
 * Stand-in for the host platform: the mark of a reference entity read from the database.
 */
public interface PLMxDBRefEntity {
}
