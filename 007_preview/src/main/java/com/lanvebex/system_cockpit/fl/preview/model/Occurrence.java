/*
 * Adds a second Node to the tree node, built from a separate Tcl array, plus a minimized flag.
 * When _reference is absent, the object counts as a reference itself. getDisplayName and
 * getReference branch on that distinction.
 */
package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.system_cockpit.fl.preview.PreviewIDisplayName;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.FLUtils;

public class Occurrence extends Node {

  protected Node _reference = null;

  protected boolean _isMinimized = false;

  public Occurrence(String id) {
    super(id);
  }

  public Occurrence(TclArray occurrence, PreviewIEntry entry) {
    super(occurrence, entry);
  }

  /**
   * This node's own fields come from the second array. The first array only builds _reference. If
   * the name is empty, the instance-name attribute of the second array is used instead.
   */
  public Occurrence(TclArray occurrence, TclArray reference, PreviewIEntry entry) {
    super(reference, entry);
    if (_name == null || _name.isEmpty()) {
      _name = FLUtils.searchTclValue(reference, entry.getPreviewContext().getDataDefinition().PLMInstanceName);
    }
    _reference = new Node(occurrence, entry);
  }
  
  /**
   * Like the three-array constructor, but the RFL XML flag, domain and display name are applied to
   * _reference, not to this node.
   */
  public Occurrence(TclArray occurrence, TclArray reference, PreviewIEntry entry, boolean isRFLXML, String domain, String displayNameRFLXML) {
    super(reference, entry);
    if (_name == null || _name.isEmpty()) {
      _name = FLUtils.searchTclValue(reference, entry.getPreviewContext().getDataDefinition().PLMInstanceName);
    }
    _reference = new Node(occurrence, entry);
    _reference.setIsRFLXML(isRFLXML);
    _reference.setDomain(domain);
    _reference.setDisplayNameRFLXML(displayNameRFLXML);
  }


  /**
   * True only for objects built without a second array, that is, from an id or from a single
   * array.
   */
  public boolean isReference() {
    return (_reference == null);
  }

  public String getDisplayName(PreviewIEntry entry) {
    if (isReference()) {
      return super.getDisplayName(entry);
    } else {
      return entry.getPreviewDisplayName().getDisplayName(entry.getPreviewContentAccess(), _object, PreviewIDisplayName.MQLType.CONNECTION);
    }
  }

  public Node getReference() {
    // Never returns null. Without a separate reference, the object itself is returned.
    return (_reference != null) ? _reference : this;
  }

  public void setMinimized(boolean isMinimized) {
    _isMinimized = isMinimized;
  }

  public boolean isMinimized() {
    return _isMinimized;
  }

  public void render(PreviewIEntry entry) {
  }

  protected int sortIndex() {
    return 0;
  }

}
