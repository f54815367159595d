/*
 * Shared constants for the preview code: the identifier attribute, separators, minimized sizes for
 * instances and ports, a float precision and the port direction codes.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

public class FLPreviewConstants
{
    public static final String ID_ATTR = "physicalid";

    public final static char EXTRA_INFO_SEP = '-';

    public final static String CONNECTION_PREFIX = String.valueOf('_');

    public final static float INSTANCE_MINIMIZED_SIZE = 5f;
    public final static float PORT_MINIMIZED_SIZE = 0.6f;

    public final static float GRAPH_PRECISION = 0.01f;

    public final static String OCCURRENCE_MODE = "implementLinkOcc";

    /**
     * IN and OUT are 1 and 2, and INOUT is 3, which is their bitwise OR.
     */
    public final static int PORT_DIRECTION_IN = 1, PORT_DIRECTION_OUT = 2, PORT_DIRECTION_INOUT = 3, PORT_DIRECTION_NONE = 4;
}
