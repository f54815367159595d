package com.lanvebex.platform.model.itf;

/**
 * Stand-in for the host platform: the attribute browse services (the code only holds them).
 */
public interface IAttributesAccess {
}
