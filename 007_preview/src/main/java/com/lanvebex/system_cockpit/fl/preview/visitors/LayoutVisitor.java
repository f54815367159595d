/*
 * Builds the style and geometry of preview nodes from an FL XML document. The three-argument
 * constructor groups every "ID" element by its Type attribute, then by IDPhys. Each apply method
 * finds the node's element with searchElement, sets colors, borders and text settings in
 * computeStyle, and reads bounding boxes, port positions or connection handlers, flipping Y within
 * the parent box. Nodes whose isValid is false get generated layout: instances are placed in rows
 * inside their parent, and ports are stacked down the parent's left or right side. Occurrences and
 * interfaces are recorded in _nodes so that a later Connection can resolve its endpoints; a
 * connection only finds endpoints that were visited before it.
 */
package com.lanvebex.system_cockpit.fl.preview.visitors;

import static com.lanvebex.system_cockpit.fl.preview.utils.XMLParserUtils.getColor;
import static com.lanvebex.system_cockpit.fl.preview.utils.XMLParserUtils.getSubElement;

import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.model.CommunicationEntity;
import com.lanvebex.system_cockpit.fl.preview.model.Connection;
import com.lanvebex.system_cockpit.fl.preview.model.Entity;
import com.lanvebex.system_cockpit.fl.preview.model.Interface;
import com.lanvebex.system_cockpit.fl.preview.model.Node;
import com.lanvebex.system_cockpit.fl.preview.model.Occurrence;
import com.lanvebex.system_cockpit.fl.preview.model.Style;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.FLRelationManager;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Visitor computing layout and style of the nodes from the FL XML representation.
 * 
 */
public class LayoutVisitor extends NodeVisitor {

	/**
	 * Default root box of 504 x 336. It is kept unless the square grid computed for the root's
	 * occurrence children covers a larger area.
	 */
	private static final Vector2D REFERENCE_SIZE = new Vector2D(84.f * 6, 56.f * 6);
	/**
	 * Box reserved for each generated occurrence (72 x 48); communication entities reserve a 4 x
	 * 48 strip instead.
	 */
	private static final Vector2D INSTANCE_SIZE = new Vector2D(12.f * 6, 8.f * 6);
	private static final Vector2D COMMUNICATION_SIZE = new Vector2D(4.f, 8.f * 6);
	/**
	 * Used both as the generated port size and as the vertical step between generated ports.
	 */
	private static final float PORT_SIZE = 4.f;
	/**
	 * Gap of 20 between instances in a row, and of 18 between rows and at the parent's top-left
	 * corner.
	 */
	private static final Vector2D SPACING = new Vector2D(20.f, 3.f * 6);

	/**
	 * Port position as read from a PositionSize element, with Y already inverted to 1 - Y, plus
	 * the port size.
	 */
	private static class PositionSize {
		public Vector2D position;
		public float size;

		public PositionSize(final Vector2D position, float size) {
			this.position = position;
			this.size = size;
		}
	}

	/**
	 * Flat list of x,y pairs for the connection path, plus the straight/elbow flag; values is null
	 * when the count of numbers is zero or odd.
	 */
	private static class Handlers {
		public float[] values;
		public boolean isStraight;

		public Handlers(final float[] values, boolean isStraight) {
			this.values = values;
			this.isStraight = isStraight;
		}
	}

	/**
	 * Elements of one Type: those with an IDPhys are looked up directly, and the rest are scanned
	 * one by one through equalsNode.
	 */
	private static final class ElementSet {
		public Map<String, Element> byId = new HashMap<String, Element>();
		public List<Element> withoutId = new ArrayList<Element>();
	}

	/**
	 * Supplies the default Style for each node through getPreviewContext().getStyle.
	 */
	private PreviewIEntry _context;
	/**
	 * Keyed by parent id, this holds the index of the last port placed in that parent.
	 */
	private Map<String, Integer> _indexMap = new HashMap<String, Integer>();
	/**
	 * Keyed by parent id, this holds the max.x and min.y of the last generated instance, so the
	 * next instance starts SPACING.x to its right.
	 */
	private Map<String, Vector2D> _contentPosition = new HashMap<String, Vector2D>();
	/**
	 * Keyed by physical id, or "parentPhysicalId/physicalId" for interfaces under non-reference
	 * occurrences; getNode rebuilds the same key from a connection's ids.
	 */
	private Map<String, Node> _nodes = new HashMap<String, Node>();
	// map of all XML elements present in fl representation
	private Map<String, ElementSet> _elementMap = null;
	// map with IDRel and physical ID
	private FLRelationManager.IDRelMap _idRelMap = null;

	/**
	 * Without XML, _elementMap stays null, so searchElement always returns null and every node
	 * gets its default style and generated layout.
	 */
	public LayoutVisitor(final PreviewIEntry context) {
		super(TraversalMode.NORMAL);
		_context = context;
	}

	/**
	 * If flXml is null or has no ID elements, _elementMap stays null and behavior matches the
	 * one-argument constructor.
	 */
	public LayoutVisitor(final PreviewIEntry context, Document flXml, FLRelationManager.IDRelMap idRelMap) {
		this(context);

		if (flXml != null) {
			_idRelMap = idRelMap;
			// getElementsByTagName matches descendants at any depth, in document order.
			NodeList idList = flXml.getElementsByTagName("ID");
			if (idList != null && idList.getLength() > 0) {
				_elementMap = new HashMap<String, ElementSet>();
				// retrieve information about id and XML vs element
				for (int i = 0; i < idList.getLength(); ++i) {
					org.w3c.dom.Node idNode = idList.item(i);
					if (idNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
						this.addElement((Element) idNode);
					}
				}
			}
		}
	}

	/**
	 * Styles the occurrence, then takes its box from the XML, or generates one when isValid is
	 * false; finally it registers the node under its physical id.
	 */
	@Override
	public void apply(Occurrence v) {

		final Node parent = v.getParent();
		Element el = this.searchElement(v);
		this.computeStyle(v, el);

		if (el != null) {
			// One-element array used as an out parameter for the IsMinimized flag.
			boolean[] isMinimized = new boolean[] { false };
			BoundingBox bbox = getBoundingBox(el, isMinimized);
			v.setMinimized(isMinimized[0]);
			if (bbox != null) {
				// inverse coord Y
				if (parent != null) {
					BoundingBox bboxParent = parent.getBoundingBox();
					if (bboxParent != null) {
						// Mirrors the box within the parent's vertical range. Example: parent y
						// from 0 to 336 gives sum 336, so an element spanning y 10..58 becomes
						// 278..326, and min stays below max.
						float sum = bboxParent.max.y + bboxParent.min.y;
						float tmp = sum - bbox.min.y;
						bbox.min.y = sum - bbox.max.y;
						bbox.max.y = tmp;
					}
				}
				v.setBoundingBox(bbox);
			}
		}

		// arrange generated instances
		if (!v.isValid()) {
			if (parent != null) {
				// A communication entity reserves a narrow 4 x 48 slot; any other occurrence
				// reserves 72 x 48.
				Vector2D reservedSize = v instanceof CommunicationEntity ? COMMUNICATION_SIZE : INSTANCE_SIZE;

				Vector2D parentMax = parent.getBoundingBox().max;
				Vector2D current = _contentPosition.get(parent.getId());
				// The first generated child of a parent starts at the parent's min corner plus
				// SPACING, for example (20,18) when the parent min is (0,0).
				if (current == null) {
					current = parent.getBoundingBox().min.clone().add(SPACING);
				} else {
					current.x += SPACING.x;
				}

				// Wraps to a new row when the next slot would pass the parent's right edge; the new
				// row starts SPACING.y below the previous one.
				if (current.x + reservedSize.x > parentMax.x) {
					// The next row starts below the current row's slot plus SPACING.y. Example: a
					// row at y 18 with height 48 gives newY 66, so the new row starts at y 84.
					float newY = current.y + reservedSize.y;
					current = parent.getBoundingBox().min.clone().add(SPACING);
					current.y = newY + SPACING.y;
				}

				BoundingBox bbox = new BoundingBox(current, current.clone().add(reservedSize));
				v.setBoundingBox(bbox);
				// Stores the slot's right edge and top. With the example above, the first slot
				// (20,18)-(92,66) stores (92,18), so the next slot starts at x 112.
				_contentPosition.put(parent.getId(), new Vector2D(bbox.max.x, bbox.min.y));

			} else { // arrange root instance
				// Only Occurrence children count toward the grid; interfaces and connections do
				// not.
				int count = 0;
				for (final Node child : v.getChildren()) {
					if (child instanceof Occurrence)
						++count;
				}

				Vector2D mainSize = REFERENCE_SIZE.clone();
				// Columns of a square grid. Example: 5 children give ceil(sqrt 5) = 3, so the grid
				// is (72*3 + 20*4, 48*3 + 18*4) = (296, 216).
				float numCol = (float) Math.ceil(Math.sqrt(count));
				Vector2D sum = INSTANCE_SIZE.clone().mul(numCol).add(SPACING.clone().mul((numCol + 1)));
				// Areas are compared, not dimensions. The grid (296, 216) has area 63936, below
				// 504*336 = 169344, so the reference size is kept.
				if (sum.x * sum.y > mainSize.x * mainSize.y) {
					mainSize = sum;
				}

				BoundingBox bbox = new BoundingBox(0, 0, mainSize.x, mainSize.y);
				v.setBoundingBox(bbox);
			}
		}
		// A null parent id makes the map key the bare physical id.
		addNode(v, null);
	}

	/**
	 * Styles the port, reads its relative position and size from the PositionSize entry that
	 * matches the parent instance, or generates one, then registers it for connection lookup.
	 */
	@Override
	public void apply(Interface v) {

		Element el = this.searchElement(v);
		this.computeStyle(v, el);

		if (el != null) {
			// retrieve parent value from element
			String parentValue = null;
			// The parent element's Value selects the PositionSize whose InstanceID matches this
			// instance; getAttribute yields "" when the attribute is missing.
			Element parentElement = this.searchElement(v.getParent());
			if (parentElement != null) {
				parentValue = parentElement.getAttribute("Value");
			}

			boolean[] isMinimized = new boolean[] { false };
			PositionSize positionSize = getPositionAndSize(el, parentValue, isMinimized);
			v.setMinimized(isMinimized[0]);

			if (positionSize != null) {
				v.setPosition(positionSize.position);
				v.setSize(positionSize.size);
				// Called only after both position and size are set.
				v.computeBoundingBox();
			}
		}

		final Node parent = v.getParent();

		if (!v.isValid()) {
			Interface.Direction direction = v.getDirection();

			if (parent != null) {
				String key = parent.getId();
				Integer index = _indexMap.get(key);
				Vector2D pos = new Vector2D();

				// The first port of a parent gets index 1 and each later one the next index.
				if (index == null) {
					index = 1;
				} else {
					index++;
				}

				// blankSpace is the port size as a fraction of the parent height. Example: height
				// 48 gives 4/48 ≈ 0.083; index 1 gives y 0.167. From index 11 on, y is capped at 1
				// - 0.083 = 0.917, so later ports overlap. A zero height gives y 0 for every port.
				float bbHeight = parent.getBoundingBox().computeSize().y;
				float blankSpace = bbHeight > 0 ? PORT_SIZE / bbHeight : 0;

				// IN and IN_OUT ports go on the left edge (x 0); all other directions go on the
				// right edge (x 1).
				pos.x = (direction.equals(Interface.Direction.IN) || direction.equals(Interface.Direction.IN_OUT)) ? 0 : 1;
				pos.y = Math.min(blankSpace * (index + 1), 1 - blankSpace);
				v.setPosition(pos);
				v.setSize(PORT_SIZE);
				v.computeBoundingBox();

				_indexMap.put(key, index);
			}
		}

		String parentId = null;
		// Interfaces under non-reference occurrences are keyed with the parent's physical id, so
		// the same port physical id under different instances gives distinct entries.
		if (parent instanceof Occurrence && !((Occurrence) parent).isReference()) {
			parentId = parent.getPhysicalId();
		}
		addNode(v, parentId);
	}

	/**
	 * Resolves both endpoints, styles the connection, reads its handler points from the XML, and
	 * builds its path.
	 */
	@Override
	public void apply(Connection v) {
		Node sourceNode = getNode(v.getSourceConnectorId(), v.getSourceConnectableId());
		Node targetNode = getNode(v.getTargetConnectorId(), v.getTargetConnectableId());

		// Endpoints are linked only when both resolve to interfaces; otherwise the connectors stay
		// as they were.
		if (sourceNode instanceof Interface && targetNode instanceof Interface) {
			((Interface) sourceNode).setConnection(v);
			((Interface) targetNode).setConnection(v);
			// Keeps the given order unless the target is an OUT port, in which case the two are
			// swapped so the OUT port becomes the source.
			if (((Interface) targetNode).getDirection() != Interface.Direction.OUT) {
				v.setSourceConnector((Interface) sourceNode);
				v.setTargetConnector((Interface) targetNode);
			} else {
				v.setSourceConnector((Interface) targetNode);
				v.setTargetConnector((Interface) sourceNode);
			}
		}

		// Must come after the connectors are set, because equalsNode matches connection elements
		// through getSourceConnector and getTargetConnector.
		Element el = this.searchElement(v);
		this.computeStyle(v, el);

		if (el != null) {
			Handlers handlers = getHandlers(el);

			if (handlers != null) {
				// inverse coord Y
				Node parent = v.getParent();

				if (parent != null && handlers.values != null) {
					BoundingBox bboxParent = parent.getBoundingBox();
					if (bboxParent != null) {
						float parentHeight = bboxParent.max.y - bboxParent.min.y;

						// Even indexes are x values, shifted by the parent's min.x. Odd indexes
						// are y values, mirrored to max.y - y. Example: parent y 0..336 and
						// handler y 100 give 236.
						for (int i = 0; i < handlers.values.length; ++i) {
							if (i % 2 == 0) { // x coordinate
								handlers.values[i] += bboxParent.min.x;
							} else { // y coordinate
								handlers.values[i] = parentHeight + bboxParent.min.y - handlers.values[i];
							}
						}
					}
				}

				v.setHandlers(handlers.values);
				v.setConnectionType(handlers.isStraight ? Connection.ConnectionType.STRAIGHT : Connection.ConnectionType.ELBOW);
			}
		}
		// The path is computed even when no element or handlers were found.
		v.computePath();
	}

	private Node getNode(String connectorId, String connectableId) {
		// Must match the key format built by addNode; a null connectable id means a plain physical
		// id lookup.
		String key = (connectableId != null) ? connectableId + "/" + connectorId : connectorId;

		return _nodes.get(key);
	}

	private void addNode(Node node, String parentId) {
		String id = (parentId != null) ? parentId + "/" + node.getPhysicalId() : node.getPhysicalId();

		_nodes.put(id, node);
	}

	/**
	 * Starts from a clone of the context's default style, or a new Style when there is none,
	 * overrides its fields from the element, and sets the result on the node even when el is null.
	 */
	private void computeStyle(Node v, Element el) {
		Style defaultStyle = _context.getPreviewContext().getStyle(v);
		Style style = null;
		if (defaultStyle != null) {
			style = defaultStyle.clone();
		} else {
			style = new Style();
		}

		if (el != null) {
			Element colorElement = getSubElement(el, "BackGroundColor");
			if (colorElement != null) {
				style.color = getColor(colorElement);
			}

			if (v instanceof Interface) {
				String parentValue = null;
				Element parentElement = this.searchElement(v.getParent());
				if (parentElement != null) {
					parentValue = parentElement.getAttribute("Value");
				}
				// Null only when the parent has no element, because getAttribute returns "" for a
				// missing attribute.
				if (parentValue != null) {
					boolean exists = false;
					NodeList nodeList = el.getElementsByTagName("Contour");
					// Every Contour whose InstanceID equals the parent's Value is applied, so the
					// last match wins.
					for (int i = 0; i < nodeList.getLength(); ++i) {
						Element contourElement = (Element) nodeList.item(i);
						String value = contourElement.getAttribute("InstanceID");
						if (parentValue.equals(value)) {
							try {
								style.color = computeContourColor(contourElement, style);
								exists = true;
							} catch (NumberFormatException e) {
								style.border = null;
							}
						}
					}

					// search a node with no instance id
					if (!exists) {
						Element contourElement = getSubElement(el, "Contour");
						if (contourElement != null) {
							style.color = computeContourColor(contourElement, style);
						}
					}
				}
			} else {
				Element contourElement = getSubElement(el, "Contour");
				if (contourElement != null) {
					// keep outline invisible for boxes and communication.
					if ((v instanceof Entity) || ((v instanceof CommunicationEntity))) {
						// Writes A="0" into the DOM element itself, so the document keeps the
						// change for later reads.
						contourElement.setAttribute("A", "0"); // alpha = 0
					}
					// Only style.border is updated here; the returned color is not stored in
					// style.color.
					computeContourColor(contourElement, style);
				}
			}
			// children
			if (style.children != null && style.children.length > 0) {
				// The first child style is the one the text settings below are applied to.
				Style styleText = style.children[0];
				Element textProperties = getSubElement(el, "TextGraphicProperties");
				if (textProperties != null) {
					Element displayNameElement = getSubElement(textProperties, "DisplayName");
					if (displayNameElement != null) {
						// DisplayName FALSE drops all child styles, and the text color and font
						// settings that follow are skipped.
						if ("FALSE".equalsIgnoreCase(displayNameElement.getTextContent())) {
							style.children = null;
						}
					}
					if (style.children != null) {
						colorElement = getSubElement(textProperties, "BackGroundColor");
						if (colorElement != null) {
							styleText.color = getColor(colorElement);
						}
						colorElement = getSubElement(textProperties, "FontColor");
						if (colorElement != null) {
							styleText.font.color = getColor(colorElement);
						}

						Element fontSizeElement = getSubElement(textProperties, "FontSize");
						if (fontSizeElement != null) {
							try {
								styleText.font.size = Float.parseFloat(fontSizeElement.getTextContent());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// title area alignment
				Element titleAreaPosition = getSubElement(el, "TitleAreaPosition");
				if (titleAreaPosition != null) {
					try {
						int val = Integer.parseInt(titleAreaPosition.getTextContent());
						// TitleAreaPosition is read as an index into the Anchor constants.
						Style.Anchor anchor = Style.Anchor.values()[val];
						if (anchor != styleText.anchor) {
							styleText.anchor = anchor;
							if (styleText.radius != null) {
								// When the anchor changes, the four radius values of the text and
								// node styles are reversed, for example {a,b,c,d} becomes
								// {d,c,b,a}.
								styleText.radius = new float[] { styleText.radius[3], styleText.radius[2],
										styleText.radius[1], styleText.radius[0] };
							}
							if (style.radius != null) {
								style.radius = new float[] { style.radius[3], style.radius[2], style.radius[1],
										style.radius[0] };
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		v.setStyle(style);
	}

	/**
	 * Sets style.border to the contour color, half the Thickness (so "2" gives 1.0) and Type. A
	 * Thickness or Type that fails to parse clears the border, but the color read before that is
	 * still returned.
	 */
	private int computeContourColor(Element contour, Style style) {
		int color = 0;
		if (null != contour && null != style) {
			try {
				color = getColor(contour);
				float border = Float.parseFloat(contour.getAttribute("Thickness")) / 2.f;
				int type = Integer.parseInt(contour.getAttribute("Type"));
				style.border = new Style.Border(color, border, type);
			} catch (NumberFormatException e) {
				style.border = null;
			}
		}
		return color;
	}

	/**
	 * Compare an Element with the current node. Node Type and Physical ID are
	 * compared.
	 * 
	 * @param node
	 *            node to compare
	 * @param elem
	 *            element to compare
	 * @return true if the element has the same type and the same physical ID
	 *         than the node. Otherwise false.
	 */
	private boolean equalsNode(final Node node, final Element elem) {
		String nodeType = node.getType();
		if (nodeType != null) {
			// Drops everything up to the first '/'. Example: "Lib/Kind" gives "Kind"; a type
			// without '/' is kept whole, because indexOf returns -1.
			nodeType = nodeType.substring(nodeType.indexOf('/') + 1);

			String elemType = elem.getAttribute("Type");
			if (nodeType.equals(elemType)) {
				// test for relation
				// check in the idRel to FL XML mapping.
				String idRel = elem.getAttribute("IDRel");
				// A match through the IDRel mapping returns at once; a miss falls through to the
				// checks below.
				if (idRel != null && !idRel.isEmpty()) {
					String physicalID = _idRelMap.getPhysicalID(idRel);
					if (physicalID != null) {
						if (physicalID.equals(node.getPhysicalId()))
							return true;
					}
				}

				// check in the instance id mapping if any
				String idPhys = elem.getAttribute("IDPhys");
				if (idPhys != null && !idPhys.isEmpty()) {
					return idPhys.equals(node.getPhysicalId());
				} else {
					// A connection element matches when the port and instance Values of both
					// connectors equal the element's connector paths and connectables, in either
					// order.
					if (node instanceof Connection) {
						Interface sourceConn = ((Connection) node).getSourceConnector();
						Interface targetConn = ((Connection) node).getTargetConnector();

						if (sourceConn != null && targetConn != null) {
							Element sourceElem = this.searchElement(sourceConn);
							Element targetElem = this.searchElement(targetConn);

							Element sourceInstElem = this.searchElement(sourceConn.getParent());
							Element targetInstElem = this.searchElement(targetConn.getParent());

							if (sourceElem != null && targetElem != null && sourceInstElem != null
									&& targetInstElem != null) {
								String sourceValue = sourceElem.getAttribute("Value");
								String targetValue = targetElem.getAttribute("Value");

								String sourceInstValue = sourceInstElem.getAttribute("Value");
								String targetInstValue = targetInstElem.getAttribute("Value");

								NodeList listCtx = elem.getElementsByTagName("Connection_context");
								NodeList listPath = elem.getElementsByTagName("Connection");

								if (listCtx.getLength() > 0 && listPath.getLength() > 0) {
									String sourceInst = ((Element) listCtx.item(0)).getAttribute("FirstConnectable");
									String targetInst = ((Element) listCtx.item(0)).getAttribute("SecondConnectable");

									String sourcePath = ((Element) listPath.item(0)).getAttribute("FirstConnectorPath");
									String targetPath = ((Element) listPath.item(0)).getAttribute("SecondConnectorPath");

									if ((sourceValue.equals(sourcePath) && targetValue.equals(targetPath)
											&& sourceInstValue.equals(sourceInst) && targetInstValue.equals(targetInst))
											|| (sourceValue.equals(targetPath) && targetValue.equals(sourcePath)
													&& sourceInstValue.equals(targetInst)
													&& targetInstValue.equals(sourceInst))) {
										return true;
									}
								}
							}
						}
					} else {
						String nodeName = node.getName();
						if (nodeName != null && !nodeName.isEmpty()) {
							// Other nodes match by name against the PLM_ExternalID text.
							if (nodeName.equals(getElementValue(elem, "PLM_ExternalID"))) {
								// special case for duplicate function and model
								// within the same function
								if (node instanceof Occurrence && !((Occurrence) node).isReference()) {
									Node nodeParent = node.getParent();
									if (nodeParent instanceof Occurrence && !((Occurrence) nodeParent).isReference()) {
										nodeParent = ((Occurrence) nodeParent).getReference();
									}
									Element nodeElementParent = this.searchElement(nodeParent);
									String refValue = getElementAttribute(elem, "Relation", "OwnerReference");
									if (nodeElementParent != null && refValue != null
											&& refValue.equals(nodeElementParent.getAttribute("Value"))) {
										return true;
									} else {
										return false;
									}
								} else {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds an element in the Map.
	 * 
	 * @param elem
	 *            element to add
	 */
	private void addElement(final Element elem) {
		// getAttribute returns "" rather than null, so elements without a Type are grouped under
		// the "" key.
		String elemType = elem.getAttribute("Type");
		if (elemType != null) {
			String idPhys = elem.getAttribute("IDPhys");
			ElementSet elemSet = _elementMap.get(elemType);
			if (elemSet == null) {
				elemSet = new ElementSet();
				_elementMap.put(elemType, elemSet);
			}
			if (idPhys != null && !idPhys.isEmpty()) {
				// A later element with the same type and IDPhys replaces the earlier one.
				elemSet.byId.put(idPhys, elem);
			} else {
				elemSet.withoutId.add(elem);
			}
		}
	}

	/**
	 * Returns Element which has the same type and the same physical ID in map.
	 * 
	 * @param node
	 *            the node
	 * @return the element that corresponds to the node. Null if not found
	 */
	private Element searchElement(final Node node) {
		if (_elementMap != null && node != null) {
			// Groups are looked up by getPLMType, but the direct lookup below uses getId, not
			// getPhysicalId.
			ElementSet elemSet = _elementMap.get(node.getPLMType());

			// check if any element having this type.
			if (elemSet != null) {
				// check in the instanceId mapping
				Element elem = elemSet.byId.get(node.getId());
				if (elem != null) {
					return elem;
				} else {
					// check in the relations.
					for (Element iterElem : elemSet.withoutId) {
						// Linear scan in document order; equalsNode may call searchElement again
						// for connector and parent nodes.
						if (equalsNode(node, iterElem)) {
							return iterElem;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the text content of the first node of the node list from the path.
	 * 
	 * @param parent
	 *            The parent in which search the node
	 * @param path
	 *            The path of the child node
	 * @return The text content of the first child found if any, null otherwise
	 */
	private static String getElementValue(final Element parent, final String path) {
		// Searches the whole subtree, not just direct children, and takes the first match in
		// document order.
		NodeList nodeList = parent.getElementsByTagName(path);
		if (nodeList != null && nodeList.getLength() > 0) {
			Element crtElement = (Element) nodeList.item(0);
			return crtElement.getTextContent();
		}
		return null;
	}

	/**
	 * Gets an attribute of the first node of the node list from the path.
	 * 
	 * @param parent
	 *            The parent in which search the node
	 * @param path
	 *            The path of the child node
	 * @param attribute
	 *            The name of the attribute
	 * @return The attribute of the first child found if any, null otherwise
	 */
	private static String getElementAttribute(final Element parent, final String path, final String attribute) {
		NodeList nodeList = parent.getElementsByTagName(path);
		if (nodeList != null && nodeList.getLength() > 0) {
			Element crtElement = (Element) nodeList.item(0);
			return crtElement.getAttribute(attribute);
		}
		return null;
	}

	/**
	 * Reads the first BoundingBox in the subtree. The minimized flag is set before the coordinates
	 * are parsed, so it is reported even when parsing fails and null is returned.
	 */
	private static BoundingBox getBoundingBox(Element el, boolean[] isMinimized) {
		NodeList nodeList = el.getElementsByTagName("BoundingBox");
		if (nodeList != null && nodeList.getLength() > 0) {
			Element crtElement = (Element) nodeList.item(0);

			isMinimized[0] = "TRUE".equalsIgnoreCase(crtElement.getAttribute("IsMinimized"));
			try {
				return new BoundingBox(Float.parseFloat(crtElement.getAttribute("XMin")),
						Float.parseFloat(crtElement.getAttribute("YMin")),
						Float.parseFloat(crtElement.getAttribute("XMax")),
						Float.parseFloat(crtElement.getAttribute("YMax")));

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Prefers the PositionSize whose InstanceID equals instId, else the first PositionSize in the
	 * subtree. Y is inverted, so Y 0.25 becomes 0.75. Any parse failure returns null, with
	 * isMinimized already set.
	 */
	private static PositionSize getPositionAndSize(final Element el, final String instId, boolean[] isMinimized) {
		Element element = null;
		PositionSize positionAndSize = null;
		// search an element which has the actual instance.
		element = searchPositionAndSizeElement(el, instId);
		if (element == null) {
			// search an element which has no instance.
			if (el != null) {
				NodeList nodeList = el.getElementsByTagName("PositionSize");
				if (nodeList != null && nodeList.getLength() > 0) {
					element = (Element) nodeList.item(0);
				}
			}
		}

		if (element != null) {
			isMinimized[0] = "TRUE".equalsIgnoreCase(element.getAttribute("IsMinimized"));
			try {
				positionAndSize = new PositionSize(
						new Vector2D(Float.parseFloat(element.getAttribute("X")),
								1f - Float.parseFloat(element.getAttribute("Y"))),
						Float.parseFloat(element.getAttribute("Size")));
			} catch (NumberFormatException e) {
			}
		}
		return positionAndSize;
	}

	private static Element searchPositionAndSizeElement(Element el, String instId) {
		NodeList nodeList = el.getElementsByTagName("PositionSize");
		int size = nodeList.getLength();

		// A null instId never matches, so the caller falls back to the first PositionSize.
		if (instId != null) {
			for (int i = 0; i < size; ++i) {
				Element element = (Element) nodeList.item(i);
				String value = element.getAttribute("InstanceID");
				if (instId.equals(value)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * Parses the first Handlers element. In braced form, "{1;2;3;4}{5;6}" joins its segments into
	 * [1,2,3,4,5,6]. In the single form, "10, 20 30, 40" loses its commas and is split on single
	 * spaces into [10,20,30,40]; doubled spaces produce empty entries that fail to parse, so null
	 * is returned.
	 */
	private static Handlers getHandlers(final Element el) {
		NodeList nodeList = el.getElementsByTagName("Handlers");
		if (nodeList != null && nodeList.getLength() > 0) {
			Element crtElement = (Element) nodeList.item(0);

			String straightValue = crtElement.getAttribute("IsStraight");
			String handlerValue = crtElement.getAttribute("Values");

			if (handlerValue != null) {

				// Any casing of "true" counts as straight.
				boolean isStraight = (straightValue != null) ? straightValue.toLowerCase().equals("true") : false;
				String[] values = null;

				if(handlerValue.indexOf('{') != -1) { //case of many lines
					List<String> handlerList = new ArrayList<String>();
					int curPos = 0;
					int openPos;
					// Stops at the first '{' that has no closing '}' after it; curPos moves to
					// each closing brace.
					while(((openPos = handlerValue.indexOf('{', curPos)) != -1) && ((curPos = handlerValue.indexOf('}', openPos)) != -1)) {
						Collections.addAll(handlerList,  handlerValue.substring(openPos + 1, curPos).split(";"));
					}

					if(!handlerList.isEmpty()) {
						values = handlerList.toArray(new String[handlerList.size()]);
					}

				} else { // case of a single line
					values = crtElement.getAttribute("Values").trim().replace(",", "").split(" ");
				}
				float[] floatValues = null;

				try {
					if (values != null) {
						// An empty or odd count leaves floatValues null, but a Handlers object is
						// still returned with the flag.
						if (values.length > 0 && (values.length % 2 == 0)) {
							floatValues = new float[values.length];
							for (int i = 0; i < values.length; ++i) {
								floatValues[i] = Float.parseFloat(values[i]);
							}
						}
					}
					return new Handlers(floatValues, isStraight);

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
