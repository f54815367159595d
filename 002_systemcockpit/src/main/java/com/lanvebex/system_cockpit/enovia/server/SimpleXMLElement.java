/*
 * Parses XML into a DOM, with external entities and external DTD loading switched off, and wraps
 * the root element as a selection of zero or more elements. Each navigation method (find, get,
 * children, child, up, nextSibling, xpath) walks every wrapped element in order, collects matches
 * and returns a new wrapper, so calls chain. getText and attr return an empty string unless
 * exactly one element is wrapped, while getElement, getName and attributes throw. toString and
 * toXML both serialise through the recursive append, one indented and one compact.
 */
package com.lanvebex.system_cockpit.enovia.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Lightweight wrapper around a list of DOM elements.
 */
public class SimpleXMLElement implements Iterable<SimpleXMLElement> {
	/**
	 * The list constructor copies its argument, so later changes to the caller's list do not show
	 * here; nothing in this class mutates the list after construction.
	 */
	private List<Element> elts = Collections.<Element>emptyList();

	/**
	 * Returns true if no element is matching this instance
	 */
	public boolean isEmpty() {
		return elts.isEmpty();
	}

	/**
	 * Returns true if some element is matching this instance
	 */
	public boolean isNotEmpty() {
		return ! isEmpty();
	}

	/**
	 * Returns true if exactly one element is matching this instance
	 */
	public boolean isSingleton() {
		return elts.size() == 1;
	}

	/**
	 * Returns true if more than one element is matching this instance
	 */
	public boolean isMany() {
		return elts.size() > 1;
	}

	/**
	 * Returns the number of matching elements
	 */
	public int size() {
		return elts.size();
	}

	/**
	 * Gate for operations that need exactly one element: an empty selection and a multi-element
	 * selection both throw a RuntimeException.
	 */
	private Element getSingleton() {
		if (! isSingleton())
			throw new RuntimeException("This operation is only available on singletons");
		else
			return elts.get(0);
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SimpleXMLElement) {
			final SimpleXMLElement other = (SimpleXMLElement) o;
			final int n = elts.size();
			if (other.elts.size() == n) {
				for (int i = 0; i < n; i++) {
					// Elements are compared by DOM node identity and position, so the same nodes
					// in a different order are unequal.
					if (! elts.get(i).isSameNode(other.elts.get(i)))
						return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return elts.hashCode();
	}

	@Override
	public Iterator<SimpleXMLElement> iterator() {
		return new Iterator<SimpleXMLElement>() {
			Iterator<Element> it = elts.iterator();
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}
			@Override
			public SimpleXMLElement next() {
				// Each step wraps one element in a fresh single-element wrapper, so the full
				// navigation API works on every item.
				return new SimpleXMLElement(it.next());
			};
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public SimpleXMLElement(final Element elt) {
		// A null element leaves the empty list, so the wrapper is empty rather than holding null.
		if (elt != null)
			this.elts = Collections.singletonList(elt);
	}

	public SimpleXMLElement(final List<Element> elts) {
		this.elts = new ArrayList<Element>(elts);
	}

	public SimpleXMLElement get(final int i) {
		// An out-of-range index throws from List.get, for example any index on an empty selection.
		return new SimpleXMLElement(elts.get(i));
	}

	public Element getElement() {
		return getSingleton();
	}

	private static Element parseElt(final InputSource in) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a parser-specific feature; setFeature throws ParserConfigurationException if the
		// installed implementation does not recognise it.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(final String publicId, final String systemId)
					throws SAXException, IOException {
			return null;
			}});
		final Document doc = builder.parse(in);
		// Only the root element is kept; its owner document stays reachable through the DOM.
		return doc.getDocumentElement();
	}
	
	public SimpleXMLElement(final InputStream is) throws ParserConfigurationException, SAXException, IOException {
		this(parseElt(new InputSource(is)));
	}

	public SimpleXMLElement(final File f) throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {
		// A character stream is read with the platform default charset, and the parser then
		// ignores any encoding named in the XML declaration.
		this(parseElt(new InputSource(new FileReader(f))));
	}

	public SimpleXMLElement(final CharSequence charSequence) throws ParserConfigurationException, SAXException, IOException {
		this(parseElt(new InputSource(new StringReader(charSequence.toString()))));
	}

	@Override
	public String toString() {
		final StringBuffer buff = new StringBuffer();
		// Depth 0 switches on newline-and-indent layout; several wrapped elements are concatenated
		// in order.
		for (final Element elt : elts)
			append(buff, elt, 0);
		return buff.toString();
	}
	
	public String toXML() {
		final StringBuffer buff = new StringBuffer();
		// The declaration is written only for a single element that is a document root or
		// detached; a wrapper from a parsing constructor gets it, one from get("x") does not.
		if (isSingleton() && (elts.get(0).getParentNode() == null || elts.get(0).getParentNode() instanceof Document))
			buff.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		for (final Element elt : elts)
			append(buff, elt, -1);
		return buff.toString();
	}
	
	/**
	 * Every non-ASCII char becomes a numeric reference, which keeps the ISO-8859-1 declaration in
	 * toXML valid; e.g. 'é' gives "&#233;". A surrogate pair is written as one reference to
	 * its code point. A null value yields the text "null".
	 */
	static String escapeXML(final String string) {
		  if (string == null)
		    return "null";

		  int len = string.length();
		  StringBuffer buff = new StringBuffer(len);

		  for (int i = 0; i < len; i++) {
		    char character= string.charAt(i);

		    switch(character) {
		    case '<': buff.append("&lt;"); break;
		    case '>': buff.append("&gt;"); break;
		    case '&': buff.append("&amp;"); break;
		    case '"': buff.append("&quot;"); break;
		    case '\'': buff.append("&apos;"); break;
		    default:
		    	if (character < 0x80) {
		    		buff.append(character);
		    	} else {
		    		int codePoint = string.codePointAt(i);
		    		buff.append("&#").append(codePoint).append(";");
		    		// Character.charCount returns 2 for a supplementary code point, so this extra
		    		// step skips the low surrogate already written in the reference.
		    		i += Character.charCount(codePoint) - 1;
		    	}
		        break;
		    }
		  }

		  return buff.toString();
		}

	/**
	 * Only the five named entities are reversed, and not numeric references; &amp; is reversed
	 * last, so "&amp;lt;" comes back as "&lt;", not "<".
	 */
	public static String unescape(final String escaped) {
		// replaceAll takes a regex, but none of these patterns contain metacharacters, so each
		// matches literally.
		return escaped.replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
				.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&");
	}
	
	private void append(final StringBuffer buff, final Node n, final int depth) {
		switch (n.getNodeType()) {
    	case Node.TEXT_NODE: 
			// Trimming drops whitespace-only layout text, so "\n  " between tags becomes empty and
			// re-indentation is not doubled.
			buff.append(escapeXML(n.getNodeValue()).trim());
			break;
    	case Node.COMMENT_NODE: 
			// Comment text is escaped too, so "a<b" is written as "a&lt;b".
			buff.append("<!-- ").append(escapeXML(n.getNodeValue())).append(" -->");
			break;
    	default: 
			if (buff.length() > 0 && depth >= 0) { // > 0 in order not to add a leading \n
				// No newline is written before a closing tag; tracing <a><b/></a> at depth 0 gives
				// "<a>\n  <b/></a>".
				buff.append("\n");
				for (int i = 0; i < depth; i++)
					buff.append("  ");
			}
			final NamedNodeMap attrs = n.getAttributes();
			final NodeList children = n.getChildNodes();
			final int nChildren = children.getLength(); 
			buff.append("<").append(n.getNodeName());
			// DOM returns null attributes for nodes that are not elements.
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					final Attr attribute = (Attr) attrs.item(i);
					// Values are re-escaped, so an embedded double quote becomes &quot; and the
					// quoted attribute stays well-formed.
					buff.append(" ").append(attribute.getName()).append("=\"").append(escapeXML(attribute.getValue())).append("\"");
				}
			}
			if (nChildren == 0) {
				buff.append("/>");
			} else {
				// A negative depth stays negative, so compact mode carries to every descendant;
				// otherwise each level adds two spaces.
				final int childDepth = depth < 0 ? depth : depth + 1;
				buff.append(">");
				for (int i = 0; i < nChildren; i++)
					append(buff, children.item(i), childDepth);
		   		buff.append("</").append(n.getNodeName()).append(">");
			}
       	}
	}

	/**
	 * Unlike append, this writes indentation before every node including text, keeps text
	 * untrimmed and puts a newline and indentation before the closing tag; children are rendered
	 * through append.
	 */
	protected void appendOLD(final StringBuffer buff, final Node n, final int depth) {
		if (buff.length() > 0 && depth >= 0) { // > 0 in order not to add a leading \n
			buff.append("\n");
			for (int i = 0; i < depth; i++)
				buff.append("  ");
		}
		switch (n.getNodeType()) {
    	case Node.TEXT_NODE: 
			buff.append(escapeXML(n.getNodeValue()));
			break;
    	case Node.COMMENT_NODE: 
			buff.append("<!-- ").append(escapeXML(n.getNodeValue())).append(" -->");
			break;
    	default: 
			final NamedNodeMap attrs = n.getAttributes();
			final NodeList children = n.getChildNodes();
			final int nChildren = children.getLength(); 
			buff.append("<").append(n.getNodeName());
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					final Attr attribute = (Attr) attrs.item(i);
					buff.append(" ").append(attribute.getName()).append("=\"").append(escapeXML(attribute.getValue())).append("\"");
				}
			}
			if (nChildren == 0) {
				buff.append("/>");
			} else {
				final int childDepth = depth < 0 ? depth : depth + 1;
				buff.append(">");
				for (int i = 0; i < nChildren; i++)
					append(buff, children.item(i), childDepth);
				if (childDepth >= 0) {
					buff.append("\n");
				}
				for (int i = 0; i < depth; i++)
					buff.append("  ");
		   		buff.append("</").append(n.getNodeName()).append(">");
			}
       	}
	}

	public String getText() {
		// getTextContent joins all descendant text, so <a>x<b>y</b></a> gives "xy".
		return isSingleton() ? getSingleton().getTextContent() : "";
	}
	
	public String attr(final String attrName) {
		// Element.getAttribute returns an empty string for a missing attribute, so absent
		// attributes and non-singleton selections look the same.
		return isSingleton() ? getSingleton().getAttribute(attrName) : "";
	}

	public SimpleXMLElement find(final String t, final int idx) {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			// An element with fewer matches than idx adds nothing.
			final Element match = (Element)elt.getElementsByTagName(t).item(idx);
			if (match != null)
				found.add(match);
		}
		return new SimpleXMLElement(found);
	}

	public SimpleXMLElement find(final String t) {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			// If one wrapped element contains another, their shared descendants are added twice.
			final NodeList nodes = elt.getElementsByTagName(t);
			for (int i = 0, n = nodes.getLength(); i < n; i++)
				found.add((Element)nodes.item(i));
		}
		return new SimpleXMLElement(found);
	}

	public SimpleXMLElement get(final String t, final int idx) {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			// The counter is reset per wrapped element, so each parent contributes its own idx-th
			// same-named direct child.
			int remainingIdx = idx;
			final NodeList children = elt.getChildNodes();
			for (int i = 0, n = children.getLength(); i < n; i++) {
				final Node node = children.item(i);
	    	    // The post-decrement compares before decrementing: with idx 1 the first match sees
	    	    // 1 and fails, the second sees 0 and is taken; the name must equal the qualified
	    	    // node name, prefix included.
	    	    if (node.getNodeType() == Node.ELEMENT_NODE && t.equals(node.getNodeName()) && (0 == remainingIdx--)) {
	    	    	found.add((Element)node);	
					break;
		        }
			}
		}
		return new SimpleXMLElement(found);
	}
	
	public SimpleXMLElement get(final String t) {
		// Returning early means a path on an empty selection is never parsed and never throws.
		if (isEmpty())
			return this;
		// String.matches needs the whole string to fit, so "a/b[1]" falls to the "/" branch and
		// "b[1]" is resolved per segment.
		if (t.matches("^[a-zA-Z_0-9]+\\[\\d+\\]")) {
			final int i = t.indexOf('[');
			final int idx = Integer.valueOf(t.substring(i + 1, t.length() - 1));
			// The index applies to the combined matches across all wrapped elements, not per
			// parent as in get(t, idx).
			return get(t.substring(0, i)).get(idx);
		} else if (t.contains("->")) {
			SimpleXMLElement xelt = this;
			for (final String seg : t.split("\\s*->\\s*")) // we do not check if xelt is singleton or not
				xelt = xelt.get(seg);
			return xelt;
		} else if (t.contains("/")) {
			SimpleXMLElement xelt = this;
			for (final String seg : t.split("/")) // we do not check if xelt is singleton or not
				xelt = xelt.get(seg);
			return xelt;
		} else {
			final List<Element> found = new ArrayList<Element>();
			for (final Element elt : elts) {
				// Only direct element children with that exact node name match; text and comment
				// nodes are skipped.
				final NodeList children = elt.getChildNodes();
				for (int i = 0, n = children.getLength(); i < n; i++) {
					final Node node = children.item(i);
		    	    if (node.getNodeType() == Node.ELEMENT_NODE && t.equals(node.getNodeName()))
		    	    		found.add((Element)node);	
				}
			}
			return new SimpleXMLElement(found);
		}
	}
	
	public SimpleXMLElement up() {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			// The root's parent is the Document, so the root yields nothing; siblings sharing a
			// parent add it once each, giving duplicates.
			Node parent = elt.getParentNode();
			while (parent != null && parent.getNodeType() != Node.ELEMENT_NODE)
				parent = parent.getParentNode();
			if (parent != null)
				found.add((Element)parent);
		}
		return new SimpleXMLElement(found);
	}
	
	public SimpleXMLElement nextSibling() {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			// Text and comment siblings are skipped until an element or the end is reached.
			Node next = elt.getNextSibling();
			while (next != null && next.getNodeType() != Node.ELEMENT_NODE)
				next = next.getNextSibling();
			if (next != null)
				found.add((Element)next);
		}
		return new SimpleXMLElement(found);
	}

	/**
	 * Created lazily under this instance's lock; each wrapper returned by navigation is a new
	 * instance with its own factory.
	 */
	private XPathFactory xpathFactory = null;

	public SimpleXMLElement xpath(final String path) {
		final List<Element> found = new ArrayList<Element>();
		synchronized (this) {
			if (xpathFactory == null)
				xpathFactory = XPathFactory.newInstance();
		}
		final XPath xpath = xpathFactory.newXPath();
		try {
			// A malformed expression yields an empty selection, since the catch below only prints
			// the stack trace.
			final XPathExpression expr = xpath.compile(path);
			for (final Element element : elts) {
				// Each wrapped element is the context node, so "b/c" is relative to it, while
				// "//x" searches that element's whole document.
				final NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				for (int i = 0, n = nodes.getLength(); i < n; i++) {
					final Node node = nodes.item(i);
		    	    // Non-element results such as attribute or text nodes are dropped.
		    	    if (node instanceof Element)
		    	    	found.add((Element)node);	
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return new SimpleXMLElement(found);
	}

	public Map<String,String> attributes() {
		// A HashMap keeps no attribute order; a non-singleton selection throws before the map is
		// filled.
		final Map<String,String> attributes = new HashMap<String,String>();
		final NamedNodeMap attrs = getSingleton().getAttributes();
		for (int i = 0, n = attrs.getLength(); i < n; i++) {
			final Attr attr = (Attr) attrs.item(i);
			// Values are returned as the parser decoded them, as attr returns them.
			attributes.put(attr.getName(), attr.getValue());
		}
		return attributes;
	}

	public String getName() {
		// Returns the qualified name, prefix included, such as "ns:item".
		return getSingleton().getNodeName();
	}

	public SimpleXMLElement children() {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			final NodeList children = elt.getChildNodes();
			for (int i = 0, n = children.getLength(); i < n; i++) {
				final Node node = children.item(i);
	    	    if (node.getNodeType() == Node.ELEMENT_NODE)
	    	    	found.add((Element)node);	
			}
		}
		return new SimpleXMLElement(found);
	}

	public SimpleXMLElement child(final int idx) {
		final List<Element> found = new ArrayList<Element>();
		for (final Element elt : elts) {
			final NodeList children = elt.getChildNodes();
			// remainingIdx is declared in the loop header, so it restarts for each wrapped
			// element; child(0) of <a>text<b/><c/></a> gives b.
			for (int i = 0, n = children.getLength(), remainingIdx = idx; i < n; i++) {
				final Node node = children.item(i);
	    	    if (node.getNodeType() == Node.ELEMENT_NODE && 0 == remainingIdx--) {
	    	    	found.add((Element)node);	
					break;
	    	    }
			}
		}
		return new SimpleXMLElement(found);
	}
}
