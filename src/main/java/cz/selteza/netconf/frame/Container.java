/*
 * Keeps a tree of schema nodes and their values for building or reading NETCONF messages. The link
 * methods register a child node under its namespace and name. The assign methods store a value
 * keyed by the node object, which must be linked first. load replaces the values from a received
 * element. hasValues walks the linked nodes recursively, so nested containers and presence
 * containers decide whether this one counts as filled. Values live here, not in the Leaf or Anyxml
 * objects, so one node object can be linked to several containers with separate values.
 */
package cz.selteza.netconf.frame;

import cz.selteza.netconf.messages.DOMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A container node: holds the nodes linked to it, in the order they were linked, and the
 * values assigned to its leaves and anyxml nodes.
 */
public class Container implements Saveable {

	/**
	 * A presence container is written even when it holds no values.
	 */
	final boolean presence;
	final String namespaceURI;
	final String name;
	final String prefix;

	/**
	 * Keyed by "{namespace}name". Linking a second node with the same key replaces the first but
	 * keeps its place in the link order.
	 */
	private final Map<String, Object> nodes = new LinkedHashMap<String, Object>();
	/**
	 * Keyed by the node objects themselves, which do not override equals, so lookups match only
	 * the exact linked object.
	 */
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private final Map<Object, java.util.List<Attribute>> attributes = new HashMap<Object, java.util.List<Attribute>>();

	Container(String namespaceURI, String name, String prefix, boolean presence) {
		this.namespaceURI = namespaceURI;
		this.name = name;
		this.prefix = prefix;
		this.presence = presence;
	}

	/**
	 * Example: namespace "urn:a" and name "x" give "{urn:a}x". A null namespace gives "{null}x",
	 * which is also what load builds for an element without a namespace.
	 */
	private static String uniqueName(String namespaceURI, String name) {
		return "{" + namespaceURI + "}" + name;
	}

	public Container linkContainer(Container container) {
		nodes.put(uniqueName(container.namespaceURI, container.name), container);
		return container;
	}

	public Leaf linkLeaf(Leaf leaf) {
		nodes.put(uniqueName(leaf.namespaceURI, leaf.name), leaf);
		return leaf;
	}

	public Anyxml linkAnyxml(Anyxml anyxml) {
		nodes.put(uniqueName(anyxml.namespaceURI, anyxml.name), anyxml);
		return anyxml;
	}

	/**
	 * @param leaf	a leaf linked to this container
	 * @param value	its value; "" writes an empty element, null writes none
	 */
	public void assignLeaf(Leaf leaf, String value) {
		checkLinked(leaf, leaf.namespaceURI, leaf.name);
		// A null value makes the leaf count as having no value in hasValues.
		values.put(leaf, value);
	}

	/**
	 * @param anyxml		an anyxml node linked to this container
	 * @param value			its value: a document whose document element is written
	 * @param attributes	attributes added to the written element
	 */
	public void assignAnyxml(Anyxml anyxml, Document value, Attribute... attributes) {
		checkLinked(anyxml, anyxml.namespaceURI, anyxml.name);
		values.put(anyxml, value);
		// The attributes are copied into a new list, which replaces any list given by an earlier
		// assign.
		java.util.List<Attribute> list = new ArrayList<Attribute>();
		Collections.addAll(list, attributes);
		this.attributes.put(anyxml, list);
	}

	private void checkLinked(Object node, String namespaceURI, String name) {
		// Compares by identity. A node never linked fails, and so does a different object with the
		// same namespace and name.
		if (nodes.get(uniqueName(namespaceURI, name)) != node) {
			throw new IllegalArgumentException(name + " is not linked to " + this.name + ".");
		}
	}

	/**
	 * @return true if any node under this container has a value (or is a presence container)
	 */
	public boolean hasValues() {
		for (Object n : nodes.values()) {
			if (nodeHasValues(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the node (a container, list or a node linked here) has a value, or is a
	 *         presence container
	 */
	boolean nodeHasValues(Object n) {
		// Example: a container with one leaf assigned "" has values, because only null counts as
		// missing. An empty List has none, since its getValues returns null.
		return n instanceof Container ? ((Container) n).presence || ((Container) n).hasValues()
				: n instanceof List ? ((List) n).getValues() != null : values.get(n) != null;
	}

	/**
	 * Replaces the values of this container's nodes with the children of the element: each
	 * child fills the linked node of the same namespace and name; others are skipped.
	 */
	void load(Element element) {
		// Only this level's values are cleared. A linked child container keeps its old values when
		// the element has no child for it.
		values.clear();
		attributes.clear();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Object node = nodes.get(uniqueName(n.getNamespaceURI(), n.getLocalName()));
			if (node instanceof Leaf) {
				// getTextContent joins all text below the child, so nested markup becomes one
				// string.
				values.put(node, n.getTextContent());
			} else if (node instanceof Anyxml) {
				Document doc = DOMUtils.newDocument();
				// A deep import copies the element into a document of its own, so the stored value
				// does not depend on the received message's document.
				doc.appendChild(doc.importNode(n, true));
				values.put(node, doc);
			} else if (node instanceof Container) {
				((Container) node).load((Element) n);
			}
		}
	}

	public Set<String> getUniqueNames() {
		// This is the map's live key set in link order, not a copy.
		return nodes.keySet();
	}

	public Object getElementByUniqueName(String uniqueName) {
		return nodes.get(uniqueName);
	}

	public String getLeafCanonicalValue(Leaf leaf) {
		return (String) values.get(leaf);
	}

	public java.util.List<Attribute> getLeafAttributes(Leaf leaf) {
		return getAttributes(leaf);
	}

	public String[] getLeafListCanonicalValues(LeafList leafList) {
		return (String[]) values.get(leafList);
	}

	@SuppressWarnings("unchecked")
	public java.util.List<Attribute>[] getLeafListAttributes(LeafList leafList) {
		String[] v = getLeafListCanonicalValues(leafList);
		// One empty attribute list per value, and zero entries when the leaf-list has no values.
		java.util.List<Attribute>[] result = new java.util.List[v == null ? 0 : v.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Collections.emptyList();
		}
		return result;
	}

	public Document getAnyxmlValue(Anyxml anyxml) {
		return (Document) values.get(anyxml);
	}

	public java.util.List<Attribute> getAnyxmlAttributes(Anyxml anyxml) {
		return getAttributes(anyxml);
	}

	private java.util.List<Attribute> getAttributes(Object node) {
		java.util.List<Attribute> list = attributes.get(node);
		// A node never given attributes gets an empty list, which keeps the non-null contract of
		// Assignable.
		return list != null ? list : Collections.<Attribute> emptyList();
	}
}
