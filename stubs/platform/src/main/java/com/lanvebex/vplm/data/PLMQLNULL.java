package com.lanvebex.vplm.data;

/**
 * Stand-in for the host platform: the value of an attribute that has none.
 */
public class PLMQLNULL {
}
