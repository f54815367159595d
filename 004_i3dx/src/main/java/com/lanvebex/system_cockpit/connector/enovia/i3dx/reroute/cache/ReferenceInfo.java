/*
 * Describes one reference, identified by its physical id. The logical id is left out of equality
 * and hashing, so setting it later does not disturb hash maps.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public class ReferenceInfo {

  final public String physicalid;
  public String logicalid;

  public ReferenceInfo(String physicalid) {
    this.physicalid = physicalid;
  }

  public void setLogicalId(InstRefCache cache, String logicalid) {
    this.logicalid = cache.getLogicalId(logicalid);
  }

  @Override
  public int hashCode() {
    return physicalid.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof ReferenceInfo && physicalid.equals(((ReferenceInfo)obj).physicalid));
  }

}
