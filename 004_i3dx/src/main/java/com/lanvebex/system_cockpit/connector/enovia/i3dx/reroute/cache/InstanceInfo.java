/*
 * Describes one instance, identified by its physical id alone; its logical id and its parent and
 * child references are mutable data set after construction.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public class InstanceInfo {

  final public String physicalid;
  public String logicalid;
  public ReferenceInfo parent;
  public ReferenceInfo child;

  public InstanceInfo(String physicalid) {
    this.physicalid = physicalid;
  }

  public String getPhysicalId() {
    return physicalid;
  }

  /**
   * Stores the cache's shared copy of the string.
   */
  public void setLogicalId(InstRefCache cache, String logicalid) {
    this.logicalid = cache.getLogicalId(logicalid);
  }

  @Override
  public int hashCode() {
    return physicalid.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof InstanceInfo && physicalid.equals(((InstanceInfo)obj).physicalid));
  }

}
