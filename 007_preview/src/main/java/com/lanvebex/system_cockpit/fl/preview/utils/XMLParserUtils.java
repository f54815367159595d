package com.lanvebex.system_cockpit.fl.preview.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class used by parser.
 * 
 *
 */
public class XMLParserUtils {
	/**
	 * Returns the first descendant element of the parent with the given tag name.
	 * 
	 * @param parent
	 *            the parent of the searched node
	 * @param name
	 *            the tag name of the searched node
	 * @return the first matching element, null otherwise
	 */
	public static Element getSubElement(Element parent, String name) {
		// getElementsByTagName searches all descendants in document order, so a deeper match can
		// come before a later direct child.
		NodeList nodeList = parent.getElementsByTagName(name);
		if (nodeList != null && nodeList.getLength() > 0) {
			org.w3c.dom.Node crtNode = nodeList.item(0);
			if (crtNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				return (Element) crtNode;
			}
		}
		return null;
	}

	/**
	 * Returns the ARGB color built from the A, R, G and B attributes of the element.
	 * 
	 * @param colorElement
	 *            the element holding the color attributes
	 * @return the color value, 0 if an attribute cannot be parsed
	 */
	public static int getColor(Element colorElement) {
		int color = 0;
		try {
			int alpha = 0;
			// convert the alpha percentage in 256 format value and put it into
			// a color value
			if (colorElement.hasAttribute("A"))
				alpha = (100 - Integer.parseInt(colorElement.getAttribute("A"))) * 255 / 100 * (256 * 256 * 256);
			// add the alpha value to the color value
			color = alpha + Integer.parseInt(colorElement.getAttribute("R")) * (256 * 256)
					+ Integer.parseInt(colorElement.getAttribute("G")) * (256) + Integer.parseInt(colorElement.getAttribute("B"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return color;
	}
}
