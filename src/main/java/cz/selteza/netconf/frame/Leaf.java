/*
 * Names a leaf by namespace, name and prefix; Container stores its value keyed by this object.
 */
package cz.selteza.netconf.frame;

/**
 * A leaf node; its value is kept by the container it is linked to.
 */
public class Leaf {

	final String namespaceURI;
	final String name;
	final String prefix;

	Leaf(String namespaceURI, String name, String prefix) {
		this.namespaceURI = namespaceURI;
		this.name = name;
		this.prefix = prefix;
	}
}
