/* Part of the stand-in for the absent com.velvora.are runtime: an XML element with its attributes and children. */
package com.velvora.are.util.conf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Node {
	private final String name;
	private final Attributes attributes = new Attributes();
	private final List<Node> children = new ArrayList<Node>();
	private final Properties properties = new Properties();

	Node(Element e) {
		name = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			attributes.addAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				Node child = new Node((Element) c);
				children.add(child);
				// a property's value is its value attribute, else its text (for long SQL)
				if ("property".equals(child.name) && child.attributes.getAttribute("name") != null) {
					String value = child.attributes.getString("value");
					properties.putElement(child.attributes.getString("name"), value != null ? value : c.getTextContent().strip());
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	/** The live attributes of this element. */
	public Attributes getAttributes() {
		return attributes;
	}

	/** The first child of that name, or null. */
	public Node getChild(String name) {
		for (Node c : children) {
			if (c.name.equals(name)) return c;
		}
		return null;
	}

	/** A new list of the children of that name. */
	public List<Node> getChildren(String name) {
		List<Node> result = new ArrayList<Node>();
		for (Node c : children) {
			if (c.name.equals(name)) result.add(c);
		}
		return result;
	}

	public Properties getProperties() {
		return properties;
	}
}
