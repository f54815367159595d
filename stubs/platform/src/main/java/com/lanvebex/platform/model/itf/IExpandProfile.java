package com.lanvebex.platform.model.itf;

/**
 * Stand-in for the host platform: what an expand follows and how it filters.
 */
public interface IExpandProfile {
}
