package com.lanvebex.enovia.versioning.util;

/**
 * Stand-in for the host platform: options of a version graph request (the stand-in has none).
 */
public class ENOVersioningOptions {
}
