package com.lanvebex.vplm.data.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hoststub.Plm;

/**
 * Stand-in for the host platform: splits PLM ids ({@code <type>#<physical id>}) into type and physical id.
 */
public class PLMIDAnalyser {

    public static String getTypeName(String plmId) {
        return Plm.typeOf(plmId);
    }

    public static String getPhysicalID(String plmId) {
        return Plm.physicalIdOf(plmId);
    }

    public static Collection<List<String>> groupByType(List<String> plmIds) {
        Map<String, List<String>> res = new LinkedHashMap<>();
        for (String id : plmIds) res.computeIfAbsent(getTypeName(id), t -> new ArrayList<>()).add(id);
        return res.values();
    }
}
