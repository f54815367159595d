/*
 * Models a node in the preview tree whose id, type, name and tree order are read from a Tcl
 * attribute array. Parent and child links are set together by addChild, and the children are
 * ordered by compareTo when sortChildren runs. accept walks the tree in pre-order for visitors.
 * Subclasses override computeBoundingBox, render and sortIndex, and the static helpers draw a
 * rectangle using a Style's color, border and dash pattern.
 */
package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.system_cockpit.fl.preview.PreviewIDisplayName;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.FLPreviewConstants;
import com.lanvebex.system_cockpit.fl.preview.utils.FLUtils;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;
import com.lanvebex.system_cockpit.fl.preview.visitors.IVisitable;
import com.lanvebex.system_cockpit.fl.preview.visitors.Visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Node implements IVisitable<Node>, Comparable<Node> {

  /**
   * A border whose type equals this value is never stroked by completeDraw.
   */
  static final protected int NO_LINETYPE = 1000;

  /**
   * A border whose thickness, truncated to int, equals this value is never stroked by
   * completeDraw.
   */
  static final protected int NO_WIDTH = 500;

  protected String _id = null;
  protected String _physicalId = null;
  protected String _type = null;
  protected String _name = null;

  protected TclArray _object = null;

  protected String _treeOrder = null;

  protected Node _parent = null;
  protected List<Node> _children = new ArrayList<>();

  protected BoundingBox _boundingBox = null;

  protected Style _style = null;
  
  protected boolean _isRFLXML = false;
  
  protected String _domain = null;
  
  protected String _displayNameRFLXML = null;

  public Node(String id) {
    _id = id;
  }

  /**
   * _id and _physicalId are read from the same attribute, so they start out equal. _treeOrder
   * stays null when the value is absent or empty, and compareTo then falls back to sortIndex.
   */
  public Node(TclArray object, PreviewIEntry entry) {
    _id = FLUtils.searchTclValue(object, FLPreviewConstants.ID_ATTR);
    _physicalId = FLUtils.searchTclValue(object, FLPreviewConstants.ID_ATTR);
    _type = FLUtils.searchTclValue(object, "type");
    _name = FLUtils.searchTclValue(object, entry.getPreviewContext().getDataDefinition().PLMName);
    _object = object;
    String treeOrder = FLUtils.searchTclValue(object, entry.getPreviewContext().getDataDefinition().PLMTreeOrder);
    if (treeOrder != null && !treeOrder.isEmpty()) {
      _treeOrder = treeOrder;
    }
  }

  public String getId() {
    return _id;
  }
  
  public String getPhysicalId(){
      return _physicalId;
  }

  public String getType() {
    return _type;
  }
  
  /**
   * Drops everything up to and including the first slash, so "ns/Port" gives "Port". A type with
   * no slash is returned unchanged.
   */
  public String getPLMType() {
    int typeSlashIndex = _type.indexOf('/');
    if(typeSlashIndex >= 0)
      return _type.substring(typeSlashIndex + 1);
    return _type;
  }

  public String getName() {
    return _name;
  }

  public String getDisplayName(PreviewIEntry entry) {
    return entry.getPreviewDisplayName().getDisplayName(entry.getPreviewContentAccess(), _object, PreviewIDisplayName.MQLType.BUSINESSOBJECT);
  }

  public BoundingBox getBoundingBox() {
    return _boundingBox;
  }

  public void setBoundingBox(BoundingBox boundingBox) {
    _boundingBox = boundingBox;
  }

  public Node getParent() {
    return _parent;
  }

  /**
   * Null children are ignored. The child's parent is overwritten, but it is not removed from any
   * earlier parent's list.
   */
  public void addChild(Node child) {
    if (child != null) {
      _children.add(child);
      child._parent = this;
    }
  }

  /**
   * Returns the live list, so any change the caller makes alters this node's children.
   */
  public List<Node> getChildren() {
    return _children;
  }
  
  public int getNumChildren(){
    return _children.size();
  }

  public void sortChildren() {
    Collections.sort(_children);
  }

  public void setStyle(Style style) {
    _style = style;
  }

  public Style getStyle() {
    return _style;
  }
  
  public void setDomain(String value) {
    _domain = value;
  }
  
  public String getDomain() {
    return _domain;
  }
  
  public void setDisplayNameRFLXML(String displayNameRFLXML) {
    _displayNameRFLXML = displayNameRFLXML;
  }
  
  public String getDisplayNameRFLXML() {
    return _displayNameRFLXML;
  }
  
  public void setIsRFLXML(boolean isRFLXML) {
    _isRFLXML = isRFLXML;
  }
  
  public boolean isRFLXML() {
    return _isRFLXML;
  }

  @Override
  public int compareTo(Node node) {
    // Tree orders are compared as strings, so "10" sorts before "9". If either node has no tree
    // order, sortIndex decides instead, and an Interface (1) sorts after a plain node (0).
    if (_treeOrder != null && node._treeOrder != null) {
      return _treeOrder.compareTo(node._treeOrder);
    }
    return sortIndex() - node.sortIndex();
  }

  @Override
  public void accept(Visitor<Node> visitor) {
    // Pre-order: the node is visited before its children. REVERSED only changes the order of
    // siblings at each level.
    visitor.visit(this);
    if (visitor.getTraversalMode().equals(Visitor.TraversalMode.REVERSED)) {
      for (int idx = _children.size() - 1; idx >= 0; --idx) {
        _children.get(idx).accept(visitor);
      }
    } else {
      for (Node child : _children) {
        child.accept(visitor);
      }
    }
  }

  public boolean isValid() {
    return (_boundingBox != null) && (_style != null);
  }

  public BoundingBox computeBoundingBox() {
    return _boundingBox;
  }

  public void render(PreviewIEntry entry) {
  }

  /**
   * Counts the steps up to the root, so the root is 0 and its direct children are 1.
   */
  public int computeDepth() {
    int depth = 0;
    Node parent = _parent;
    while (parent != null) {
      parent = parent.getParent();
      depth++;
    }
    return depth;
  }

  protected int sortIndex() {
    return 0;
  }

  protected static void drawRect(Gc gc, Style style, Vector2D size) {
    gc.beginPath();
    if (style.radius != null) {
      PathBuilder.roundedRectangle(gc, 0, 0, size.x, size.y, style.radius);
    } else {
      gc.rect(0, 0, size.x, size.y);
    }
    completeDraw(gc, style);
  }

  protected static void completeDraw(Gc gc, Style style) {
    // fill
    int col = style.color;
    // Inverts the top byte of the color before filling. For example, 0x00FF0000 becomes 0xFFFF0000
    // and 0xFF00FF00 becomes 0x0000FF00. The same mapping is used for the border color.
    gc.fill(((255 - (col >>> 24)) << 24) | (col & 0xffffff));
    // The border is stroked only when it exists, is thicker than 0 and matches neither sentinel.
    if (style.border != null && style.border.thickness > 0 && (int)style.border.thickness != NO_WIDTH && style.border.type != NO_LINETYPE) {
      col = style.border.color;
      
      gc.stroke(((255 - (col >>> 24)) << 24) | (col & 0xffffff), new StrokeAttrs(style.border.thickness, 1, 1, getLineTypePoints(style.border.type)));
    }
  }

  /**
   * Maps a border type to a dash array for StrokeAttrs. Types outside 1 to 7 get the same array as
   * type 1.
   */
  static protected float[] getLineTypePoints(int lineType){
    switch (lineType) {
      case 1: return new float[] { 0, 0 };
      case 2: return new float[] { 3, 3 };
      case 3: return new float[] { 6, 2 };
      case 4: return new float[] { 8, 3, 2, 3 };
      case 5: return new float[] { 12, 3, 3, 3, 3, 3 };
      case 6: return new float[] { .7f, .7f };
      case 7: return new float[] { 18, 1.5f, 4, 1.5f };
    }
    return new float[] { 0, 0 };
  }

}
