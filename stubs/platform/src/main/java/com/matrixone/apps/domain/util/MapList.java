package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the host platform: a list of maps (rows of selects).
 */
public class MapList extends ArrayList<Map> {
    private static final long serialVersionUID = 1L;
}
