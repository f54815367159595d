package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.FLPreviewConstants;
import com.lanvebex.system_cockpit.fl.preview.utils.FLRelationManager;
import com.lanvebex.system_cockpit.fl.preview.utils.FLUtils;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection model class
 */
public class Connection extends Node {
	
	// ************************************************************************
	// * attributes and constants															*
	// ************************************************************************
	
	public static final float DEFAULT_THICKNESS = 0.3f;
	public static final float ROUTING_PRECISION = 4.0f;
	
	/**
	 * To define how connection edges must be drawn
	 */
	public enum ConnectionType {
		ELBOW, STRAIGHT
	}

	/** Client layer of connection */
	protected String _sourceConnectableId = null;
	/** logic layer of connection */
	protected String _sourceConnectorId = null;
	/** Client layer of connection */
	protected String _targetConnectableId = null;
	/** logic layer of connection */
	protected String _targetConnectorId = null;
	
	/** Computed source connector at render */
	protected Interface _sourceConnector = null;
	/** Computed target connector at render */
	protected Interface _targetConnector = null;
	/** Handlers for manual edge modification */
	protected float[] _handlers = null;
	/** Computed path to render */
	protected Vector2D[] _path = null;
	/** Type of connection */
	protected ConnectionType _connectionType = ConnectionType.ELBOW;

	// ************************************************************************
	// * methods																					*
	// ************************************************************************
	
	/**
	 * Constructor
	 * @param displayName	Name to display
	 */
	public Connection(String displayName) {
		super(displayName);
	}

	/**
	 * Constructor
	 * @param relation The relation structure of Tcl
	 * @param context	The link context
	 */
	public Connection(TclArray relation, PreviewIEntry context) {
		super(relation, context);
		
		List<String[]> source	= new ArrayList<String[]>();
		List<String[]> target	= new ArrayList<String[]>();
		int iFind;
		
		// Only fills the connector ids when the relation yields at least two non-empty paths;
		// otherwise all four ids stay null and computePath later returns false because no
		// connectors get resolved.
		if (getConnectionPoints(relation, context.getPreviewContext().getRelationManager(), context, source, target)) {
			if ((iFind = findConnectorIndex(source, context)) >= 0) {
				_sourceConnectorId		= source.get(iFind)[0];
				// The element just before the chosen connector in the path is taken as its
				// connectable support; when the connector is the first element there is no support
				// and the id stays null.
				_sourceConnectableId	= iFind > 0 ? source.get(iFind-1)[0] : null;
			}
			if ((iFind = findConnectorIndex(target, context)) >= 0) {
				_targetConnectorId		= target.get(iFind)[0];
				_targetConnectableId		= iFind > 0 ? target.get(iFind-1)[0] : null;
			}
		}
	}

	/**
	 * Constructor RFL XML
	 * @param relation The relation structure of Tcl
	 * @param context	The link context
	 * @param isRFLXML RFL XML Generation
	 * @param domain	The document Domain Name
	 */
	public Connection(TclArray relation, PreviewIEntry context, boolean isRFLXML, String domain) {
		super(relation, context);
		
		this.setIsRFLXML(isRFLXML);
		this.setDomain(domain);

		List<String[]> source	= new ArrayList<String[]>();
		List<String[]> target	= new ArrayList<String[]>();
		int iFind;
		
		if (getConnectionPoints(relation, source, target)) {
			// In RFL XML mode the connector is taken positionally rather than by type checking:
			// the second path element if there is one, else the first. For a path of three
			// elements, element 1 is the connector and element 0 its support.
			iFind = (source.size() > 1) ? 1 : 0;
			_sourceConnectorId		= source.get(iFind)[0];
			_sourceConnectableId	= iFind > 0 ? source.get(iFind-1)[0] : null;

			iFind = (target.size() > 1) ? 1 : 0;
			_targetConnectorId	= target.get(iFind)[0];
			_targetConnectableId	= iFind > 0 ? target.get(iFind-1)[0] : null;
		}
	}

	/**
	 * Set/Update handlers
	 * @param handlers
	 */
	public void setHandlers(float[] handlers) {
		_handlers	= handlers;
	}
	
	/**
	 * Get handlers
	 * @return the Handlers
	 */
	public float[] getHandlers() {
		return _handlers;
	}
	
	/**
	 * Get logical id of source support (can be null)
	 * @return _sourceConnectableId
	 */
	public String getSourceConnectableId() {
		return _sourceConnectableId;
	}
	
	/**
	 * Get logical id of source connector
	 * @return _sourceConnectorId
	 */
	public String getSourceConnectorId() {
		return _sourceConnectorId;
	}
	
	/**
	 * Get logical id of target support (can be null)
	 * @return
	 */
	public String getTargetConnectableId() {
		return _targetConnectableId;
	}
	
	/**
	 * Get logical id of target
	 * @return
	 */
	public String getTargetConnectorId() {
		return _targetConnectorId;
	}
	
	/**
	 * Set computed source interface
	 * @param source
	 */
	public void setSourceConnector(Interface source) {
		_sourceConnector	= source; 
	}
	
	/**
	 * Get computed source interface after path instantiation
	 * @return the source Interface
	 */
	public Interface getSourceConnector() {
		return _sourceConnector;
	}
	
	/**
	 * Set computed target interface
	 * @param target
	 */
	public void setTargetConnector(Interface target) {
		_targetConnector	= target; 
	}
	
	/**
	 * Get computed target
	 * @return the target
	 */
	public Interface getTargetConnector() {
		return _targetConnector;
	}
	
	/**
	 * Get Path
	 * @return The computed path
	 */
	public Vector2D[] getPath() {
		return _path;
	}
	
	/**
	 * Set the Connection Type 
	 * @param type
	 */
	public void setConnectionType(ConnectionType type) {
		_connectionType	= type;
	}
	
	/**
	 * Get Connection Type 
	 * @return The connection type
	 */
	public ConnectionType getConnectionType() {
		return _connectionType;
	}
	
	/**
	 * Compute Connection Point
	 * Divide each connector surface on 3 axis, to a central and 2 side areas.
	 * If an end is positioned on a side area, then, connection point is taken on coresponding side. Otherwise, center is used
	 * @param bb
	 * @param position
	 * @param source
	 * @return Vector2D
	 */
	private static Vector2D computeConnectionPoint(BoundingBox bb, Vector2D position, boolean source) {
		Vector2D connectionPoint = bb.computeCenter();
		
		// Position is a normalized anchor on the connector box, with 0 and 1 meaning an edge.
		// Example: box x from 10 to 20 and position.x 1 gives x 20 for a target end but x 10 for a
		// source end, because a source end uses the mirrored value 1 - x. For any other position
		// only y is moved, and the other coordinate stays at the box center.
		if (position.x == 0.0f || position.x == 1.0f)
			connectionPoint.x = bb.min.x + ((bb.max.x - bb.min.x) * (source ? 1.0f - position.x : position.x));
		else
			connectionPoint.y = bb.min.y + ((bb.max.y - bb.min.y) * (source ? 1.0f - position.y : position.y));
		return connectionPoint;
	}
	
	/**
	 * Compute Path to be rendered
	 */
	public boolean computePath() {
		if (_sourceConnector == null || _targetConnector == null)
			return false;
		
		BoundingBox bbSource;
		BoundingBox bbTarget;
		
		if ((bbSource = _sourceConnector.getBoundingBox()) != null && (bbTarget = _targetConnector.getBoundingBox()) != null) {
			Vector2D sourcePosition	= _sourceConnector.getPosition();
			Vector2D targetPosition = _targetConnector.getPosition();
			
			int sourceDepth = _sourceConnector.computeDepth();
			int targetDepth = _targetConnector.computeDepth();
			// The side is mirrored only for the shallower end, so the source flag is false for
			// both ends when their depths are equal.
			Vector2D startPoint = computeConnectionPoint(bbSource, sourcePosition, sourceDepth < targetDepth);
			Vector2D endPoint	= computeConnectionPoint(bbTarget, targetPosition, targetDepth < sourceDepth);

			if (ConnectionType.STRAIGHT.equals(_connectionType)) {
				_path	= new Vector2D[] { startPoint, endPoint };
				return true;
			}
			
			if (_handlers == null) {
				// An anchor whose y is 0 or 1 sits on a top or bottom edge, so its first segment
				// runs vertically. When both ends agree on this, one handler at the midpoint of
				// start and end gives a symmetric elbow. When they differ, an empty handler array
				// yields a single corner.
				boolean sourceAxis = (sourcePosition.y == 0 || sourcePosition.y == 1);
				boolean targetAxis = (targetPosition.y == 0 || targetPosition.y == 1);
				
				if (sourceAxis == targetAxis) {
					// Normal case where both connectors are aligned : Default routing algorithm
					Vector2D medPoint	= (endPoint.clone().sub(startPoint).div(2.0f)).add(startPoint);
					_handlers			= new float[] {medPoint.x, medPoint.y};
				}
				else
					_handlers = new float[0];			
			}
			
			// Handlers are x,y pairs. An odd-length array computes no path, so the method returns
			// false and isValid stays false.
			if ((_handlers.length % 2) == 0) {
				List<Vector2D> path = new ArrayList<Vector2D>();
				Vector2D pointRef;
				// When the user handlers only match a route walked from the target, the path is
				// built from the end backwards, and the starting axis is taken from that end's
				// anchor.
				boolean inversion	= isInverted(startPoint, endPoint);
				// Store preceding point			
				boolean changeAxis;
				
				if (inversion)
					changeAxis	=targetPosition.y == 0 || targetPosition.y == 1;
				else
					changeAxis	=sourcePosition.y == 0 || sourcePosition.y == 1;
				
				pointRef = inversion ? endPoint : startPoint;
				path.add(pointRef);
				
				// Each handler adds one corner, and the axis alternates so that every segment is
				// purely horizontal or vertical.
				for (int i = 0; i < _handlers.length; i+= 2) {
					Vector2D handler = new Vector2D(_handlers[i], _handlers[i+1]);
					
					if (changeAxis)
						path.add(new Vector2D(pointRef.x, handler.y));
					else
						path.add(new Vector2D(handler.x, pointRef.y));
					
					pointRef = handler;
					changeAxis = !changeAxis;
				}
				
				Vector2D lastPoint	= (inversion) ? startPoint : endPoint;
				
				if (changeAxis)
					path.add(new Vector2D(pointRef.x, lastPoint.y));
				else
					path.add(new Vector2D(lastPoint.x, pointRef.y));

				path.add(lastPoint);
				// Removes coincident points, which appear for instance when a handler lies on the
				// same line as an end.
				simplifyPath(path);
				// Set computed path
				_path = path.toArray(new Vector2D[path.size()]);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if connection is inverted compared to automatic computation. This is interpreted from handlers given by user
	 * @param startPoint First point of path
	 * @param endPoint	Last point of path
	 * @return If the connection is inverted
	 */
	private boolean isInverted(Vector2D startPoint, Vector2D endPoint) {
		// Replays the handler route from the source by reflecting each leg through its handler. If
		// any reflected point differs from its predecessor by more than ROUTING_PRECISION on both
		// axes, the segment could not be axis-aligned, so the route is treated as starting from
		// the target.
		if (_handlers != null && _handlers.length >= 2) {
			boolean changeAxis	= false;
			Vector2D repeated;
			Vector2D position;
			Vector2D anchor	= _sourceConnector.getPosition();

			if (anchor.y == 0 || anchor.y == 1) {
				changeAxis	= true;
			}
			
			repeated	= new Vector2D();
			position	= new Vector2D();
			// The anchor variable is reused as a scratch vector for each handler, so the source
			// position read above is no longer referenced.
			anchor	=  new Vector2D();
			
			if (changeAxis)
				position.set(startPoint.x, _handlers[1]);
			else
				position.set(_handlers[0], startPoint.y);
			
			for (int i = 0; i < _handlers.length - 1; i+= 2) {
				anchor.set(_handlers[i], _handlers[i+1]);
				// Reflection example: position (2,0) and handler (5,0) give the next point (8,0).
				repeated.set(anchor.x + (anchor.x - position.x), anchor.y + (anchor.y - position.y));
				
				if (Math.abs(position.x - repeated.x) > ROUTING_PRECISION && Math.abs(position.y - repeated.y) > ROUTING_PRECISION)
					return true;
					
				position.set(repeated.x, repeated.y);
			}
			if (Math.abs(position.x - endPoint.x) > ROUTING_PRECISION && Math.abs(position.y - endPoint.y) > ROUTING_PRECISION)
				return true;	
		}
		
		return false;
	}
	
	// ************************************************************************
	// * methods																					*
	// ************************************************************************
	
	/**
	 * Check if node must be displayed
	 * @return The visibility of node
	 */
	@Override
	public boolean isValid() {
		return _path != null;
	}
	
	
	/**
	 * Function to render itself
	 * @param context The Drawing Context
	 */
	@Override
	public void render(PreviewIEntry context) {
		Gc gc = context.getGc();
		
		gc.beginPath();
		boolean start = true;
		
		// Assumes computePath succeeded, because _path is iterated without a null check; isValid
		// reports whether it is non-null.
		for (Vector2D point : _path) {
			if (start) {
				gc.moveTo(point.x, point.y);
				start = false;
			}
			else
				gc.lineTo(point.x, point.y);
		}

		// With no border style, the line takes the source connector's color, and pure white is
		// replaced by black so that the line remains visible.
		int color		= _sourceConnector.getStyle().color;
		int lineType	= 1;
		float thick		= DEFAULT_THICKNESS;

		if (_style != null && _style.border != null) {
			color		= _style.border.color;
			lineType	= _style.border.type;
			thick		= _style.border.thickness;
		}
		else if (color == 0xffffff)
			color = 0x0;
		
		gc.stroke(color, new StrokeAttrs(thick, 0, 0, getLineTypePoints(lineType)));

		if(!_isRFLXML)
			renderText(context);
	}
	

	/**
	 * Function to render the text inside a connection
	 * @param context The Drawing Context
	 */
	public void renderText(PreviewIEntry context) {
		Gc gc 				= context.getGc();
		Interface source 	= getSourceConnector();

		if(source == null)
			return;
		
		boolean visible = context.getPreviewDisplayName().getPreviewDisplayNameVisibility(
				source.isPort(), 
				true,
				Interface.Category.NONE.equals(source.getCategory()) ? null : source.getCategory().toString());

		if (visible) {
			// Effective Drawing of text
			float[] transformation = computeLabelTransformation();

			if (transformation != null) {
				String name = FLUtils.getDisplayNameForMode(
						context.getPreviewDisplayName().getRelationDisplayName(), 
						getDisplayName(context), 
						source.getFlowName());

				name = context.getPreviewDisplayName().extractTextFromHTML(name);
				gc.save();
				gc.transform(transformation[0], transformation[1], transformation[2], transformation[3], transformation[4], transformation[5]);
				gc.text(name, 0, 0, source.getStyle().color, 1, 1, 0, new TextAttrs("Arial", 3));
				gc.restore();
			}
		}
	}

	/**
	 * Function to render computing index
	 */
	@Override
	protected int sortIndex() {
		return 2;
	}
	
	/**
	 * Find index of connector based on selection scheme
	 * @param connectors The selection connectors
	 * @param context 	The Context of computation
	 */
	protected static int findConnectorIndex(List<String[]> connectors, PreviewIEntry context) {
		// From all possible connectors, the selection is made on based on these criteria:
		// 1 - First of the two interface relations, starting by end then in ffo
		for (int i = connectors.size() - 1; i >= 0; --i) {
			String[] connector = connectors.get(i);
			
			if (context.getPreviewContentAccess().checkRelation(context.getPreviewContext().getInterfaceType(), connector[1]))
				return i;

			if (context.getPreviewContentAccess().checkType(context.getPreviewContext().getPortType(), connector[1]))
				return i;
		}

		return -1;
	}
	
	/**
	 * Function to simplify and remove unnecessary connector from Path
	 */
	protected void simplifyPath(List<Vector2D> path) {
		List<Integer> remove = new ArrayList<Integer>();
		// Some times, and with automatic routing points algorithm, intermediate points can be in the same position, leading to bad rendering rules
		// Remove intermediate points until first
		
		for (int i = path.size() - 1; i > 0; --i) {
			Vector2D current	= path.get(i);
			Vector2D previous	= path.get(i-1);
			
			// Scans backwards so that the collected indices are in descending order and removing
			// them one after another does not shift the indices still waiting to be removed.
			// Outside RFL XML mode the preceding point is removed too, which also drops the corner
			// that produced the duplicate, unless the pair holds the first or last point of the path.
			if (Math.abs(current.x - previous.x) < FLPreviewConstants.GRAPH_PRECISION && Math.abs(current.y - previous.y) < FLPreviewConstants.GRAPH_PRECISION) {
				remove.add(i);
				
				if (!_isRFLXML && i > 1 && i < path.size() - 1)
					remove.add(--i);
			}
		}

		for (Integer suppress : remove)
			path.remove(suppress.intValue());
	}
	
	/**
	 * Compute label transformation
	 * @return The transformation matrix of arcs
	 */
	protected float[] computeLabelTransformation() {
		float[] transformation = null;
		
		if (_path.length > 1) {
			final float magicOffset = -3.0f;
			
			if (ConnectionType.STRAIGHT.equals(_connectionType)) {
				// Centered and oriented label
				Vector2D center	= _path[0].clone().add((_path[1].clone().sub(_path[0])).div(2.0f));
				Vector2D pLeft		= null;
				Vector2D pRight	= null;
				double rotation	= 0.0;
				
				// Orders the ends so that the atan2 angle follows left to right, which keeps the
				// label upright instead of upside down.
				if (_path[0].x > _path[1].x) {
					pLeft		= _path[0];
					pRight	= _path[1];
				}
				else {
					pLeft		= _path[1];
					pRight	= _path[0];
				}
				
				rotation		= Math.atan2(pLeft.y - pRight.y, pLeft.x - pRight.x);
				transformation 	=  Transformation.createTranslation(center.x, center.y);
				transformation 	=  Transformation.composeRotation(transformation, rotation, new float[6]);
				transformation 	=  Transformation.composeTranslation(transformation, 0, magicOffset, new float[6]);
			}
			else {
				
				// Elbow path, horizontal labeled
				Vector2D textPoint	= new Vector2D(_path[0].x, _path[0].y + magicOffset);
				// Uses the middle segment of the elbow path. If that segment is vertical and
				// another segment follows, the next segment is used so that the label sits on a
				// horizontal run.
				int start			= _path.length / 2;
				Vector2D segmentStart		= _path[start - 1];
				Vector2D segmentEnd		= _path[start];
				
				if (Math.abs(segmentStart.x - segmentEnd.x) < FLPreviewConstants.GRAPH_PRECISION && (start + 1) < _path.length) {
					segmentStart = _path[start];
					segmentEnd = _path[start + 1];
				}
				
				textPoint.x = segmentStart.x + ((segmentEnd.x - segmentStart.x) / 2.0f);
				textPoint.y = segmentStart.y + ((segmentEnd.y - segmentStart.y) / 2.0f) + magicOffset;
				transformation = Transformation.createTranslation(textPoint.x, textPoint.y);
			}
		}

		return transformation;
	}
	
	/**
	 * Function to get the Connectors
	 * @param relation 	The Relation
	 * @param manager	The FLRelation manager
	 * @param context	The Context
	 * @param source 	Computed source
	 * @param target  	Computed target
	 * @return connectors found
	 */
	public static boolean  getConnectionPoints(TclArray relation, FLRelationManager manager, PreviewIEntry context, List<String[]> source, List<String[]> target) {
		int iFind			= 0;
		List<List<String[]>> 	paths	= new ArrayList<List<String[]>>();
		List<String[]>					connectors											= null;
		TclArray path															= relation.searchGroupNamed(manager.Path);
		TclArray type															= relation.searchGroupNamed(manager.Types);
		TclArray kind;

		if (manager.Kind == null)
			kind																	= null;
		else
			kind																	= relation.searchGroupNamed(manager.Kind);
		
		if (path != null) {
			int size = path.size();

			if (manager.pathEnabled) {
				for (iFind = 0; iFind < size; iFind++) {
					if (path.get(iFind).isArray()) {
						TclArray pathTCL 			= path.getArray(iFind);
						String connectorId 		= pathTCL.getString(0);
						String name				= pathTCL.getString(1);
						String typeName			= null;
						String kindName			= null;
						
						if (type != null	&& (iFind < type.size()))
							 typeName = type.getArray(iFind).getString(1);
	
						if (kind != null	&& (iFind < kind.size()))
							kindName = kind.getArray(iFind).getString(1);
						
						// A path element whose id equals manager.PhysicalId opens a new connector
						// list. Elements that come before the first such marker are ignored.
						if (manager.PhysicalId.equals(connectorId)) {
							connectors	= new ArrayList<String[]>();
							paths.add(connectors);
						}
						
						if (connectors != null)
							connectors.add(new String[] {name, typeName, kindName});
					}
				}
			} else{
				for (iFind = 0; iFind < size; iFind++) {
					if (path.get(iFind).isArray()) {									
						String typeName 	= null;
						String kindName	= null;
						TclArray pathTCL 		= path.getArray(iFind);
						connectors 				= new ArrayList<String[]>();
						// In this format each path entry is a single element whose names, types
						// and kinds are pipe-separated lists aligned by position, and each entry
						// becomes one connector list.
						String[] names 			= pathTCL.getString(1).split("\\|");
						String[] types 			= ((type != null) ?  type.getArray(iFind).getString(1).split("\\|"): null);
						String[] kinds 			= (( kind != null) ?  kind.getArray(iFind).getString(1).split("\\|") : null);
						
						for(int i= 0; i < names.length; i++){
							if (types != null && (i < types.length)) {
								String plmType = FLUtils.getPLMType(types[i]);
								// Prefixes with VPLMrel/ when the PLM type is known as a relation
								// type, and with VPLMtyp/ otherwise. A name beyond the end of the
								// types list keeps the previous typeName.
								typeName = context.getPreviewContext().getRelationType(context.getPreviewContentAccess(), 	"VPLMrel/" + plmType) != null ? "VPLMrel/" + plmType : "VPLMtyp/" + plmType;
							}
							
							kindName = (kinds != null && i < kinds.length) ? kinds[i] : null;
							connectors.add(new String[] {names[i], typeName, kindName});
						}
						
						paths.add(connectors);
					}
				}
			}
		}
		
		// Only the first two lists are used, as source and target; any further paths are ignored.
		if (paths.size() > 1) {
			source.addAll(paths.get(0));
			target.addAll(paths.get(1));
			return (!source.isEmpty() && !target.isEmpty());
		}

		return false;
	}
	
	/**
	 * Function to get the Connectors (RFL XML Generation)
	 * @param relation 	The Relation
	 * @param source 	Computed source
	 * @param target  	Computed target
	 * @return connectors found
	 */
	public static boolean  getConnectionPoints(TclArray relation, List<String[]> source, List<String[]> target) {
		int iFind												= 0;
		final String physicalId							= "paths[SemanticRelation].path.element[0].physicalid";
		final String pathPhysicalId						= "paths[SemanticRelation].path.element.physicalid";
		final String types									= "paths[SemanticRelation].path.element.type";
		final String kinds									= "paths[SemanticRelation].path.element.kind";
		List<List<String[]>> 	paths	= new ArrayList<List<String[]>>();
		List<String[]>	connectors = null;
		TclArray path											= relation.searchGroupNamed(pathPhysicalId);
		TclArray type											= relation.searchGroupNamed(types);
		TclArray kind											= relation.searchGroupNamed(kinds);
		
		if (path != null) {
			int size = path.size();

			for (iFind = 0; iFind < size; iFind++) {
				if (path.get(iFind).isArray()) {
					TclArray pathTCL 	= path.getArray(iFind);
					String connectorId 	= pathTCL.getString(0);
					String name 		= pathTCL.getString(1);
					String typeName 	= null;
					String kindName 	= null;
						
					if (type != null	&& (iFind < type.size()))
						 typeName = type.getArray(iFind).getString(1);

					if (kind != null	&& (iFind < kind.size()))
						kindName = kind.getArray(iFind).getString(1);
					
					// The marker is the literal group name of the first path element, which plays
					// the same role as manager.PhysicalId does in the other overload.
					if ((connectorId != null) && connectorId.equals(physicalId)) {
						connectors	= new ArrayList<String[]>();
						paths.add(connectors);
					}
					
					if (connectors != null)
						connectors.add(new String[] {name, typeName, kindName});
				}
			}
		}
		
		if (paths.size() > 1) {
			source.addAll(paths.get(0));
			target.addAll(paths.get(1));
			return (!source.isEmpty() && !target.isEmpty());
		}

		return false;
	}
}
