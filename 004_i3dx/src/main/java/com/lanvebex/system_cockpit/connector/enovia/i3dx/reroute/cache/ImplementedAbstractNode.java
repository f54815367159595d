/*
 * Holds a tree of path nodes built from lists of instances, where each node maps each child
 * instance to its child path node. getPathNode walks or extends the tree one instance per level,
 * creating children on demand. getPossiblePaths tries an exact instance match first, then falls
 * back to key matching in KeyType order, scanning small unindexed nodes directly and otherwise
 * filling the root's shared index lazily. The iterables give depth-first walks over all
 * descendants.
 */
package com.lanvebex.system_cockpit.connector.enovia.i3dx.reroute.cache;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

abstract public class ImplementedAbstractNode {

  @SuppressWarnings("PMD.FieldNamingConventions")
  abstract public ImplementedRootNode getRoot();

  @SuppressWarnings("PMD.FieldNamingConventions")
  abstract public ImplementedAbstractNode getParent();

  /**
   * Counts every node on the chain including the root, so the root has depth 1 and its direct
   * child has depth 2.
   */
  public int depth() {
    ImplementedAbstractNode node = this;
    int depth = 0;
    while (node != null) {
      ++depth;
      node = node.getParent();
    }
    return depth;
  }

  /**
   * A single instance is a path of length one, so the result is a direct child of this node,
   * created if absent.
   */
  public ImplementedPathNode getPathNode(InstanceInfo instance) {
    return getPathNode(Collections.singletonList(instance), 0);
  }

  public ImplementedPathNode getPathNode(List<InstanceInfo> instances) {
    return getPathNode(instances, 0);
  }

  /**
   * Bit set of the KeyType bits already written to the root index for this node's children; after
   * LOGICALID (1) and REF_PHYSICALID (2) it holds 3. Once it is nonzero, lookups on this node use
   * the index.
   */
  protected int indexStatus = 0;

  @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
  public static Set<ImplementedPathNode> getPossiblePaths(Set<ImplementedAbstractNode> parents, InstanceInfo instance) {
    int nbChildren = 0;
    int indexDone = 0;
    for (ImplementedAbstractNode parent : parents) {
      nbChildren += parent.childNodes.size();
      indexDone |= parent.indexStatus;
      ImplementedPathNode candidate = parent.childNodes.get(instance);
      if (candidate != null) return Collections.singleton(candidate);
    }
    // This also covers an empty parent set, which would fail at iterator().next() below.
    if (nbChildren == 0) return Collections.emptySet();
    if (indexDone == 0 && nbChildren < ImplementedRootNode.INDEX_THRESHOLD) {
      // use no index method to search for candidates
      for (ImplementedRootNode.KeyType k: ImplementedRootNode.KeyType.values()) {
        String key = k.getKey(instance);
        Set<ImplementedPathNode> candidates = new HashSet<ImplementedPathNode>();
        for (ImplementedAbstractNode parent : parents) {
          for (ImplementedPathNode candidate: parent.childNodes.values()) {
            if (k.getKey(candidate.instance).equals(key)) candidates.add(candidate);
          }
        }
        if (!candidates.isEmpty()) return candidates;
      }
      return Collections.emptySet();
    }
    // use index method to search for candidates
    ImplementedRootNode root = parents.iterator().next().getRoot();
    for (ImplementedRootNode.KeyType k: ImplementedRootNode.KeyType.values()) {
      // Each parent keeps its own bits, so a parent already indexed for this key is skipped and
      // the others are still indexed.
      for (ImplementedAbstractNode parent : parents) {
        if ((parent.indexStatus & k.bit) == 0) {
          // we have not yet indexed this key on this parent - populate index and lookup the first time
          parent.indexStatus |= k.bit;
          for (ImplementedPathNode pathNode: parent.childNodes.values()) {
            root.index.computeIfAbsent(new ImplementedRootNode.PathIndexKey(parent, k, k.getKey(pathNode.instance)), key -> new HashSet<>()).add(pathNode);
          }
        }
      }
      Set<ImplementedPathNode> matches = new HashSet<ImplementedPathNode>();
      for (ImplementedAbstractNode parent : parents) {
        matches.addAll(root.index.getOrDefault(new ImplementedRootNode.PathIndexKey(parent, k, k.getKey(instance)), Collections.emptySet()));
      }
      if (!matches.isEmpty()) return matches;
    }
    return Collections.emptySet();
  }

  public Set<ImplementedPathNode> getPossiblePaths(InstanceInfo instance) {
    // An empty node returns before touching the index, so indexStatus stays unchanged.
    if (childNodes.isEmpty()) return Collections.emptySet();
    ImplementedPathNode candidate = childNodes.get(instance);
    if (candidate != null) return Collections.singleton(candidate);
    // For example, 4 children with no bits set are scanned linearly; 10 or more children, or any
    // earlier indexing, switches this node to the index.
    if (indexStatus == 0 && childNodes.size() < ImplementedRootNode.INDEX_THRESHOLD) {
      // use no index method to search for candidates
      for (ImplementedRootNode.KeyType k: ImplementedRootNode.KeyType.values()) {
        String key = k.getKey(instance);
        Set<ImplementedPathNode> matches = new HashSet<ImplementedPathNode>();
        for (ImplementedPathNode pathNode: childNodes.values()) {
          if (k.getKey(pathNode.instance).equals(key)) matches.add(pathNode);
        }
        if (!matches.isEmpty()) return matches;
      }
      return Collections.emptySet();
    } 
    // use index method to search for candidates
    ImplementedRootNode root = getRoot();
    // The loop stops at the first key type that matches, so a later key type is indexed only when
    // every earlier one found nothing.
    for (ImplementedRootNode.KeyType k: ImplementedRootNode.KeyType.values()) {
      if ((indexStatus & k.bit) == 0) {
        // we have not yet indexed this key on this parent - populate index and lookup the first time
        indexStatus |= k.bit;
        for (ImplementedPathNode pathNode: childNodes.values()) {
          root.index.computeIfAbsent(new ImplementedRootNode.PathIndexKey(this, k, k.getKey(pathNode.instance)), key -> new HashSet<>()).add(pathNode);
        }
      }
      // This is the set held in the index, not a copy, so changing it changes later lookups.
      Set<ImplementedPathNode> matches = root.index.getOrDefault(new ImplementedRootNode.PathIndexKey(this, k, k.getKey(instance)), Collections.emptySet());
      if (!matches.isEmpty()) return matches;
    }

    return Collections.emptySet();
  }

  /**
   * Starts as the shared immutable empty map and is replaced by a HashMap before the first insert
   * in getPathNode.
   */
  public Map<InstanceInfo, ImplementedPathNode> childNodes = Collections.emptyMap();

  public Iterable<ImplementedPathNode> getAllPathNodes() {
    return new Iterable<ImplementedPathNode>() {

      @Override
      @SuppressWarnings("PMD.AssignmentInOperand")
      public Iterator<ImplementedPathNode> iterator() {
        return new Iterator<ImplementedPathNode>() {
          Deque<Iterator<ImplementedPathNode>> stack = new LinkedList<Iterator<ImplementedPathNode>>();
          Iterator<ImplementedPathNode> it = childNodes.values().iterator();
          @Override
          public boolean hasNext() {
            // Exhausted iterators are popped until one has elements or none remain; for a root
            // with children A (whose child is A1) and B, the order is A, A1, B.
            while (it.hasNext() == false && stack.isEmpty() == false) {
              it = stack.pop();
            }
            return it.hasNext();
          }

          @Override
          public ImplementedPathNode next() {
            // The current level is saved before descending into the returned node's children,
            // which gives a pre-order walk that excludes this node itself.
            stack.push(it);
            ImplementedPathNode next = it.next();
            it = next.childNodes.values().iterator();
            return next;
          }
          
        };
      }
      
    };
  }

  public Iterable<ImplementedPathNode> getImplementedNodes() {
    return new Iterable<ImplementedPathNode>() {
      @Override
      @SuppressWarnings({"PMD.ConfusingTernary","PMD.LinguisticNaming"})
      public Iterator<ImplementedPathNode> iterator() {
                return StreamSupport.stream(getAllPathNodes().spliterator(), false).filter(n -> n.implementLinks.isEmpty()==false).iterator();
              }
    };
  }

  
  /**
   * Links on this node itself are not counted, only those on its descendants.
   */
  public int countImplementLinks() {
    int count = 0;
    for (ImplementedPathNode n : getAllPathNodes()) {
      count = count + n.implementLinks.size();
    }
    return count;
  }
  
  /**
   * Consumes one instance per level, so the result lies instances.size() levels below this node.
   * When no instances remain, this node is the target and must be a path node: an empty list given
   * to the root fails the cast.
   */
  protected ImplementedPathNode getPathNode(List<InstanceInfo> instances, int instancesOffset) {
    if (instancesOffset < instances.size()) {
      // there is more elements to recurse
      if (childNodes.isEmpty()) {
        // initialize children map
        childNodes = new HashMap<>(); // TODO estimate size ?
      }
      return childNodes.computeIfAbsent(instances.get(instancesOffset), k -> new ImplementedPathNode(this, k)).getPathNode(instances, instancesOffset+1);
    } else if (instancesOffset == instances.size()) {
      // we have reached the target node
      return (ImplementedPathNode)this;
    } else throw new IllegalArgumentException("Invalid instance path or offset");
  }

}
