/*
 * Acts as the root of a path tree: it has no parent, is its own root, and owns the single index
 * map that every node in its tree fills lazily. KeyType defines the fallback match keys and their
 * bits, and PathIndexKey scopes each indexed key to one parent node and one key type.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ImplementedRootNode extends ImplementedAbstractNode {

  @Override
  public ImplementedRootNode getRoot() {
    return this;
  }

  @Override
  public ImplementedAbstractNode getParent() {
    return null;
  }

  static final protected int INDEX_THRESHOLD = 10;

  enum KeyType {
    /**
     * Each bit is a distinct power of two, so several key types combine in one indexStatus value.
     */
    LOGICALID(1), REF_PHYSICALID(2), REF_LOGICALID(4);

    KeyType(int bit) {
      this.bit = bit;
    }

    final int bit;

    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    String getKey(InstanceInfo instance) {
      switch(this) {
        case LOGICALID: return instance.logicalid;
        case REF_PHYSICALID: return instance.child.physicalid;
        case REF_LOGICALID: return instance.child.logicalid;
        default: throw new UnsupportedOperationException(name() + " case not implemented");
      }
    }
  };

  /**
   * Equal key strings under different parents or key types produce separate index entries.
   */
  static class PathIndexKey {
    ImplementedAbstractNode parent;
    KeyType keyType;
    String key;

    public PathIndexKey(ImplementedAbstractNode parent, KeyType keyType, InstanceInfo instance) {
      this(parent, keyType, keyType.getKey(instance));
    }

    public PathIndexKey(ImplementedAbstractNode parent, KeyType keyType, String key) {
      this.parent = parent;
      this.keyType = keyType;
      this.key = key;
    }

    @Override
    public int hashCode() {
      return Objects.hash(keyType, parent, key);
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this || (obj instanceof PathIndexKey && keyType == ((PathIndexKey)obj).keyType && parent.equals(((PathIndexKey)obj).parent) && key.equals(((PathIndexKey)obj).key));
    }
  }

  protected Map<PathIndexKey, Set<ImplementedPathNode>> index = new HashMap<>();



}
