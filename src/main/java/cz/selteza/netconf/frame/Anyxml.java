/*
 * Describes an anyxml node by the namespace, name and prefix taken from a capability. Container
 * uses these fields to key and find the node. createEmptyDocument gives a fresh document whose
 * root is the node's own element, ready to be filled and assigned as its value.
 */
package cz.selteza.netconf.frame;

import cz.selteza.netconf.messages.DOMUtils;
import cz.selteza.netconf.transport.Capability;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An anyxml node: its value is a whole XML document, whose document element is the node
 * itself; the value is kept by the container it is linked to.
 */
public class Anyxml {

	final String namespaceURI;
	final String name;
	final String prefix;

	/**
	 * @param capability	capability which defines the node
	 * @param name			element name of the node
	 */
	public Anyxml(Capability capability, String name) {
		this.namespaceURI = capability.getNamespaceURI();
		this.name = name;
		this.prefix = capability.getPrefix();
	}

	/**
	 * @return a new document holding only this node's empty element
	 */
	public Document createEmptyDocument() {
		Document doc = DOMUtils.newDocument();
		Element element = doc.createElementNS(namespaceURI, name);
		element.setPrefix(prefix);
		doc.appendChild(element);
		return doc;
	}
}
