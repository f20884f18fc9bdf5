/*
 * Names a leaf-list by namespace, name and prefix; the container keys its values by this object.
 */
package cz.selteza.netconf.frame;

/**
 * A leaf-list node; its values are kept by the container it belongs to.
 */
public class LeafList {

	final String namespaceURI;
	final String name;
	final String prefix;

	LeafList(String namespaceURI, String name, String prefix) {
		this.namespaceURI = namespaceURI;
		this.name = name;
		this.prefix = prefix;
	}
}
