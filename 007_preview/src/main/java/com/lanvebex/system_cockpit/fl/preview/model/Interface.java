package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.system_cockpit.fl.preview.PreviewIDisplayName;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclObject;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.FLPreviewConstants;
import com.lanvebex.system_cockpit.fl.preview.utils.FLUtils;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;

/**
 * This class represents an interface between two Entities in the model hierarchy.
 */
public class Interface extends Occurrence {

  /**
   * @brief Enum which defines the Interface direction
   */
  public enum Direction {
    IN, OUT, IN_OUT, NO_DIRECTION;
  }
  
  /**
   * @brief Enum which defines the Interface category
   */
  public enum Category {
    NONE, DATA, CONTROL;
  }

  /** Position of the Interface on its parent Entity bounding box. */
  protected Vector2D _position = null;
  /** Is the Interface a reference (i.e. a port). */
  protected boolean _isPort = false;
  /** Size of the Interface. */
  protected float _size = 0;
  /** Direction of the Interface. */
  protected Direction _direction = Direction.NO_DIRECTION;
  /** Category of the Interface */
  protected Category _category = Category.NONE;
  
  /** Connection related to the Interface. */
  protected Connection _connection = null;
  
  protected String _flowName = null;
  
  protected String flowInstName = null;
  
  protected String flowRefName = null;
  
  /**
   * Constructor.
   * @param objAttr, top object attributes: contains attributes of either a connector, a port or a (shadow) connection
   * @param entry, entry context
   */
  public Interface(TclArray objAttr, PreviewIEntry entry) {
    super(objAttr, entry);
    init(objAttr, objAttr, entry, true);
  }
  
  /**
   * Constructor
   * @param objAttr: top object attributes; contains attributes of a reference of the: port(actual or shadow) or connector
   * @param refAttr: ref object attributes; contains attributes of a connection
   * @param entry, entry context
   * @param isPort, is a port
   */
  public Interface(TclArray objAttr, TclArray refAttr, PreviewIEntry entry, boolean isPort) {
    super(refAttr, objAttr, entry);
    init(objAttr, refAttr, entry, isPort);
  }
  
  /**
   * Constructor
   * @param objAttr: top object attributes; contains attributes of either a connector, a port (actual or shadow)
   * @param entry, entry context
   * @param isRFLXML, is the interface created based on a rfl xml
   * @param domain, the rfl xml domain name
   */
  public Interface(TclArray objAttr, PreviewIEntry entry, boolean isRFLXML, String domain) {
    super(objAttr, entry);
    setIsRFLXML(isRFLXML);
    setDomain(domain);
    init(objAttr, objAttr, entry, true);
  }
  
  /**
   * Constructor 
   * @param objAttr: top object attributes
   * @param refAttr: contains attributes of: port (actual or shadow) or connector
   * @param entry, entry context
   * @param isPort, is a port
   * @param isRFLXML, is the interface created based on a rfl xml
   * @param domain, the rfl xml domain name
   */
  public Interface(TclArray objAttr, TclArray refAttr, PreviewIEntry entry, boolean isPort, boolean isRFLXML, String domain) {
    super(refAttr, objAttr, entry);
    setIsRFLXML(isRFLXML);
    setDomain(domain);
    init(objAttr, refAttr, entry, isPort);
  }
  
  /*
   * @param objAttr: contains attributes of either a connector, a port (actual or shadow)
   * @param refAttr: contains attributes of: port (actual or shadow) or connector
   */
  protected void init(TclArray objAttr, TclArray refAttr, PreviewIEntry entry, boolean isPort) {
    _isPort = isPort;
    
    if (refAttr != null) {
      //retrieve the category
      String category = FLUtils.searchTclValue(refAttr, entry.getPreviewContext().getDataDefinition().FlowCategory);
      if (category != null && !category.isEmpty()) {
        // The stored category is used as a zero-based ordinal: 0 NONE, 1 DATA, 2 CONTROL. A value
        // outside that range, or one that is not an integer, throws during construction.
        _category = Category.values()[Integer.parseInt(category)];
      }
    
      // _isRFLXML must already be set, which is why the RFLXML constructors call setIsRFLXML
      // before init. In that mode the flow name is the object id and the reference and instance
      // names stay null.
      if (this._isRFLXML) {
        _flowName = _id;
      } else {
        _flowName = entry.getPreviewDisplayName().getDisplayName(entry.getPreviewContentAccess(), refAttr, PreviewIDisplayName.MQLType.BUSINESSOBJECT);
        
        flowRefName = FLUtils.searchTclValue(refAttr, entry.getPreviewContext().getDataDefinition().PLMTitle);
        // PLMName is used only when the title is present but empty. A null title stays null.
        if (flowRefName != null && flowRefName.isEmpty()) {
          flowRefName = FLUtils.searchTclValue(refAttr, entry.getPreviewContext().getDataDefinition().PLMName);
        }
        flowInstName = FLUtils.searchTclValue(objAttr, entry.getPreviewContext().getDataDefinition().PLMInstanceName);
      }
    }

    //extract direction
    int directionStatus = -1;
    // Takes the first array entry whose key contains "V_Direction" and has a non-empty value at
    // [1][1]. Entries with an empty value are skipped and the search goes on.
    for (TclObject tclObject : objAttr) {
      if (tclObject.isArray()) {
        TclArray attribute = (TclArray) tclObject;
        String key = attribute.getString(0);
        if (key.contains("V_Direction")) {
          String dirId = attribute.getArray(1).getString(1);
          if (!dirId.isEmpty()) {
            directionStatus = Integer.parseInt(dirId);
            break;
          }
        }
      }
    }
      
    // The stored value is one-based: 1 maps to IN, 2 to OUT, 3 to IN_OUT. The upper bound excludes
    // 4, so NO_DIRECTION is never picked here, and 0, -1 or a missing value keep the current
    // direction.
    if ((directionStatus > 0) && (directionStatus < Direction.values().length)) {
      _direction = Direction.values()[directionStatus - 1];
    }
  }

  /**
   * Whether the Interface is a reference (i.e. a port).
   * @return True if the Interface is a port, false otherwise.
   */
  public boolean isPort() {
    return _isPort;
  }
  
  public String getFlowName() {
    return _flowName;
  }

  @Override
  public boolean isReference() {
    return isPort();
  }

  @Override
  public void setMinimized(boolean isMinimized) {
    super.setMinimized(isMinimized);
    // A minimized interface has a fixed size of 0.6, and setSize leaves that value untouched
    // afterwards.
    _size = FLPreviewConstants.PORT_MINIMIZED_SIZE;
  }
  
  /**
   * Set the position of the Interface.
   * @param position, Position of the Interface.
   */
  public void setPosition(Vector2D position) {
    _position = position;
  }
  
  /**
   * Get the position of the Interface.
   * @return Position of the Interface.
   */
  public Vector2D getPosition() {
    return _position;
  }
  
  /**
   * Set the size of the Interface.
   * @param size, Size of the Interface.
   */
  public void setSize(float size) {
    if(!_isMinimized) // it stays as previously computed for a minimized entry
      _size = size;
  }

  /**
   * Get the size of the Interface.
   * @return Size of the Interface.
   */
  public float getSize() {
    return _size;
  }

  /**
   * Set the direction of the Interface.
   * @param direction, Direction of data transmission.
   */
  public void setDirection(Direction direction) {
    _direction = direction;
  }
  
  /**
   * Get the direction of the interface.
   * @return Direction of data transmission.
   */
  public Direction getDirection() {
    return _direction;
  }
  
  /**
   * Get the category of the Interface.
   * @return Category of the interface.
   */
  public Category getCategory() {
    return _category;
  }
  
  /**
   * Set the Connection related to the Interface.
   * @param connection, Connection related to the Interface.
   */
  public void setConnection(Connection connection) {
    _connection = connection;
  }
  
  /**
   * Get the Connection related to the Interface.
   * @return Connection related to the Interface.
   */
  public Connection getConnection() {
    return _connection;
  }

  /* (non-Javadoc)
   * @see com.lanvebex.system_cockpit.fl.preview.model.Node#isValid()
   */
  @Override
  public boolean isValid() {
    // The single & evaluates both operands but gives the same result as &&.
    return ((_position != null) &
            (_size > 0)) &&
             (_style != null);
  }

  /* (non-Javadoc)
   * @see com.lanvebex.system_cockpit.fl.preview.model.Node#computeBoundingBox()
   */
  @Override
  public BoundingBox computeBoundingBox() {
    // The result is cached. Once _boundingBox is set, later changes to position, size or parent
    // are not reflected until it is reset.
    if (_boundingBox == null && _parent != null) {
      BoundingBox boundingBox = _parent.computeBoundingBox();
      if (boundingBox != null) {
        boolean isParentMinimized = (_parent instanceof Occurrence) ? ((Occurrence)_parent).isMinimized() : false;
        BoundingBox bb = boundingBox.clone();
        float oX = 0;
        float oY = 0;

        // Compute origin depending on the interface position
        if (_position.x == 0.0f || _position.x == 1.0f) {
          bb.min.x -= _size;
          bb.max.y -= (_size / 2.0f);
          bb.min.y -= (_size / 2.0f);
          oX = _position.x;
          // On a minimized parent every interface is drawn at the middle of its side.
          oY = isParentMinimized ? 0.5f : _position.y;
        } else {
          bb.min.y -= _size;
          bb.min.x -= (_size / 2.0f);
          bb.max.x -= (_size / 2.0f);
          oX = isParentMinimized ? 0.5f : _position.x;
          oY = _position.y;
        }

        // Maps the relative position into the shifted box. For example, with min.x 10, max.x 30
        // and oX 0.5, the result is 20.
        oX = bb.min.x + oX * (bb.max.x - bb.min.x);
        oY = bb.min.y + oY * (bb.max.y - bb.min.y);
          
        // for signals, we may want to shift interfaces at top / bottom depending on where the title is displayed
        if (_parent instanceof Entity) {
          Style parentStyle = _parent.getStyle();
          if (!isParentMinimized && (parentStyle != null) && (parentStyle.children != null)) {
            // Only the first child style is consulted. Interfaces on the edge where the title sits
            // are pushed outward by the title height.
            Style titleStyle = parentStyle.children[0]; // assumed to be the name-id display of the parent
            if (_position.y == 1f && Style.Anchor.BOTTOM.equals(titleStyle.anchor)) // bottom
              oY += ((Entity)_parent).computeTitleHeight();
            else if (_position.y == 0f && Style.Anchor.TOP.equals(titleStyle.anchor)) // top
              oY -= ((Entity)_parent).computeTitleHeight();
          }
        }
        
          // Create the bounding box
        _boundingBox = new BoundingBox(oX, oY, oX + _size, oY + _size);
      }
    }
    return _boundingBox;
  }

  /* (non-Javadoc)
   * @see com.lanvebex.system_cockpit.fl.preview.model.Node#render(com.lanvebex.system_cockpit.fl.preview.PreviewIEntry)
   */
  @Override
  public void render(PreviewIEntry entry) {
    BoundingBox boundingBox = this.computeBoundingBox();
    if (boundingBox != null) {

      final float defaultLIUnit = 0.5f;

      Gc gc = entry.getGc();
      // The half-extent of the glyph is reduced by half the stroke width so that the stroke stays
      // inside the interface square. For example, size 2 gives an inner size of 0.75.
      float innerSize = (_size / 2.0f) - (defaultLIUnit / 2.0f);
      Vector2D center = boundingBox.max.clone().sub(boundingBox.min).div(2.0f).add(boundingBox.min);
      double rotation = 0;
      // The shapes are drawn facing right and rotated to point along the edge normal: bottom, top,
      // left or right (no rotation).
      if (_position.y == 1f)
        rotation = Math.PI / 2;
      else if (_position.y == 0f)
        rotation = -Math.PI / 2;
      else if (_position.x == 0f)
        rotation = Math.PI;

      gc.save();
      gc.translate(center.x, center.y);
      gc.rotate(rotation);
      gc.beginPath();
      if (_direction.equals(Direction.IN)) {
        gc.moveTo(-innerSize, 0);
        gc.lineTo(innerSize, +innerSize);
        gc.lineTo(innerSize, -innerSize);
        gc.closePath();
      } else if (_direction.equals(Direction.OUT)) {
        gc.moveTo(innerSize, 0);
        gc.lineTo(-innerSize, +innerSize);
        gc.lineTo(-innerSize, -innerSize);
        gc.closePath();
      } else if (_direction.equals(Direction.IN_OUT)) {
        gc.moveTo(+innerSize, 0);
        gc.lineTo(0, +innerSize);
        gc.lineTo(-innerSize, 0);
        gc.lineTo(0, -innerSize);
        gc.closePath();
      } else {
        gc.moveTo(+innerSize, +innerSize);
        gc.lineTo(-innerSize, +innerSize);
        gc.lineTo(-innerSize, -innerSize);
        gc.lineTo(+innerSize, -innerSize);
        gc.closePath();
      }
      
      int borderColor = _style.border != null ? _style.border.color : _style.color;
      int borderLineType = _style.border != null ? _style.border.type : 1;
      gc.stroke(borderColor, new StrokeAttrs(defaultLIUnit, 0, 0,
          getLineTypePoints(borderLineType)));

      // Interfaces with no connection, or whose parent is a reference, are filled at 20% opacity.
      // The stroke was already drawn at full opacity.
      if(getConnection() == null || (_parent instanceof Occurrence && ((Occurrence)_parent).isReference())) // disabled case
        gc.opacity(0.2f);
      gc.fill(_style.color);
      gc.restore();
      
      if(!_isRFLXML)
        renderText(entry, center);
    }
  }
  
  public void renderText(PreviewIEntry entry, Vector2D center){
    if(entry.getPreviewDisplayName().getPreviewDisplayNameVisibility(this._isPort, false, 
        Category.NONE.equals(_category) ? null : _category.toString())){
      Node parentNode = getParent();
      if(parentNode instanceof Entity) {
        
        // dedicated interface name display
        String name = getDisplayName(entry);
        if(_isPort)
          name = FLUtils.getDisplayNameForMode(entry.getPreviewDisplayName().getPortDisplayName(), name, _flowName);
        else{
          PreviewIDisplayName.DisplayNameMode mode = entry.getPreviewDisplayName().getPortDisplayName();
          // Non-port interfaces show the reference and instance names. Either may print as "null"
          // when it was not found.
          if(mode == PreviewIDisplayName.DisplayNameMode.STANDARD)
            name = flowRefName + " (" + flowInstName + ")";
          else if(mode == PreviewIDisplayName.DisplayNameMode.FLOWTYPE)
            name = flowInstName;
        }
        name = entry.getPreviewDisplayName().extractTextFromHTML(name);
        
        Gc gc = entry.getGc();
        TextAttrs textAttrs = new TextAttrs("Arial", 3.0f);
        
        BoundingBox boxNode = parentNode.getBoundingBox();
        // The root has no room outside its box, so labels there go outside the interface. Labels
        // on child entities go inward and are capped at half the parent box size.
        boolean isRootNode = parentNode.getParent() == null;

        Vector2D pos = center.clone();
        float maxTextSize = 0;
        double rotate = 0;
        int alignment = 0;
        
        if (_position.y == 1f) {
          // bottom
          rotate = -Math.PI / 2; // reset rotation because of text
          if (isRootNode) {
            // no more place outside
            // we append the display Name to the interface itself
            alignment = 2;
            pos.y += ((_size / 2f) + 2f);
          } else {
            alignment = 0;
            pos.y = boxNode.max.y - 2;
            maxTextSize = (boxNode.max.y - boxNode.min.y)/2f;
          }
        }else if (_position.y == 0f) {
          // top
          rotate = -Math.PI / 2; // reset rotation because of text
          if (isRootNode) {
            // no more place outside
            // we append the display Name to the interface itself
            alignment = 0;
            pos.y -= ((_size / 2f) + 2f); 
          } else {
            alignment = 2;
            pos.y = boxNode.min.y + 2;
            maxTextSize = (boxNode.max.y - boxNode.min.y)/2f;
          }
        }else if (_position.x == 1f){
          // right
          rotate = 0;
          if (isRootNode) {
            alignment = 0;
            pos.x += ((_size / 2f) + 2f);
          } else {
            alignment = 2;
            pos.x -= ((_size / 2f) + 2f);
            maxTextSize = (boxNode.max.x - boxNode.min.x)/2f;
          }
        } else {
          // left
          rotate = 0;
          if (isRootNode) {
            alignment = 2;
            pos.x -= ((_size / 2f) + 2f);
          } else {
            alignment = 0;
            pos.x += ((_size / 2f) + 2f);
            maxTextSize = (boxNode.max.x - boxNode.min.x)/2f;
          }
        }
        if(maxTextSize > 0) {
          int margin = 4;
          // If the parent box is narrower than 8 units, the limit stops at 0 and only "..." is
          // kept.
          maxTextSize = Math.max(0, maxTextSize - margin);
          float unitTextSize = entry.getTextMetric().getStringWidth(textAttrs, name);
          if(unitTextSize > maxTextSize) {
            // Truncation is proportional to width. For example, 20 characters measuring 40 units
            // against a limit of 30 keeps 15 characters followed by "...".
            int rightLength = (int)(name.length() * (maxTextSize / unitTextSize));
            name = name.substring(0, rightLength) + "...";
          }
        }

        gc.save();
        gc.translate(pos.x, pos.y);
        gc.rotate(rotate);
        gc.text(name, 0, 0, _style.color, alignment, 1, 0, textAttrs);
        gc.restore();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.lanvebex.system_cockpit.fl.preview.model.Node#sortIndex()
   */
  @Override
  protected int sortIndex() {
    return 1;
  }

}
