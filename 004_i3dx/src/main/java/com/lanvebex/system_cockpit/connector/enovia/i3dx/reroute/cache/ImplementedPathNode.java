/*
 * Represents one instance placed under a parent node, together with the implement links attached
 * to that position. Iteration runs upward from this node through its path ancestors and stops
 * below the root; toPath and toString build on that chain. Equality combines the instance with the
 * parent, so it depends on the whole chain up to the root.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

public class ImplementedPathNode extends ImplementedAbstractNode implements Iterable<ImplementedPathNode> {

  public ImplementedPathNode(ImplementedAbstractNode parent, InstanceInfo instance) {
    this.parent = parent;
    this.instance = instance;
  }

  @Override
  public ImplementedRootNode getRoot() {
    return parent.getRoot();
  }

  @Override
  public ImplementedAbstractNode getParent() {
    return parent;
  }

  public ImplementedPathNode getParentPath() {
    // Returns null when the parent is the root, which ends the upward iteration and the recursion
    // in toString.
    return parent instanceof ImplementedPathNode ? (ImplementedPathNode)parent: null;
  }

  public List<String> toPath() {
    return toPath(InstanceInfo::getPhysicalId);
  }

  /**
   * The walk yields this node first, so the list is reversed to run from the top: for root → A →
   * B, B.toPath() gives A's id, then B's.
   */
  public <T> List<T> toPath(Function<InstanceInfo, T> transform) {
    List<T> path = new ArrayList<>();
    for (ImplementedPathNode n: this) {
      path.add(transform.apply(n.instance));
    }
    Collections.reverse(path);
    return path;
  }

  @Override
  public Iterator<ImplementedPathNode> iterator() {
    return new Iterator<ImplementedPathNode>() {

      ImplementedPathNode cur = ImplementedPathNode.this;

      @Override
      public boolean hasNext() {
        return cur != null;
      }

      @Override
      public ImplementedPathNode next() {
        try {
          if (hasNext()==false) throw new NoSuchElementException();
          return cur;
        } finally {
          // This runs after the return value is taken, so next yields the current node and then
          // steps up to its parent path.
          cur = cur.getParentPath();
        }
      }
      
    };
  }

  public StringBuilder toString(StringBuilder builder) {
    ImplementedPathNode previous = getParentPath();
    if (previous != null) previous.toString(builder).append('-');
    return builder.append(instance.physicalid);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  ImplementedAbstractNode parent;
  public InstanceInfo instance;
  /**
   * Stays the shared empty list until the first addImplementLink replaces it with an ArrayList.
   */
  public List<INavBusObject> implementLinks = Collections.emptyList();

  

  public void addImplementLink(INavBusObject implementLink) {
    if (implementLinks.isEmpty()) implementLinks = new ArrayList<>();
    implementLinks.add(implementLink);
  }

  @Override
  public int hashCode() {
    return Objects.hash(parent, instance);
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof ImplementedPathNode && instance.equals(((ImplementedPathNode)obj).instance) && parent.equals(((ImplementedPathNode)obj).parent));
  }
}
