package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Interns instances, references and logical ids so equal ids share one object.
 */
public class InstRefCache {

  Map<String, String> allLogicalIds = new HashMap<>();
  Map<String, InstanceInfo> instancesCache = new HashMap<>();
  Map<String, ReferenceInfo> referencesCache = new HashMap<>();

  /**
   * get the instance for the given physical id from the cache.
   * @param physicalid the physical id for which retrieve the corresponding instance
   * @return the instance to be matched with its parent reference to create the path node
   */
  public InstanceInfo getInstance(String physicalid) {  
    // Always returns the same InstanceInfo for a given physical id, created without logical id or
    // references.
    return instancesCache.computeIfAbsent(physicalid, InstanceInfo::new);
  }

  /**
   * get the reference for the given physical id from the cache.
   * @param physicalid the physical id for which retrieve the corresponding reference
   * @return the reference to be matched with its child instance to create the path node 
   */
  public ReferenceInfo getReference(String physicalid) {  
    return referencesCache.computeIfAbsent(physicalid, ReferenceInfo::new);
  }

  /**
   * get the logicalid from the cache
   * @param logicalid the logicalid to be retrieve from the cache
   * @return the logicalid corresponding to the given logicalid. Same instance. Single copy.
   */
  public String getLogicalId(String logicalid) {  
    // Returns the first stored string equal to logicalid, so repeated ids share one String.
    return allLogicalIds.computeIfAbsent(logicalid, Function.identity());
  }
}
