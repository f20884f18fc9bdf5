/*
 * Immutable holder of an XML attribute's namespace, prefix, local name and value, which are read
 * when the attribute is written on an element.
 */
package cz.selteza.netconf.frame;

/**
 * An XML attribute written on a node's element.
 */
public class Attribute {

	private final String namespaceURI;
	private final String prefix;
	private final String name;
	private final String value;

	/**
	 * @param namespaceURI	namespace of the attribute, or null for none
	 * @param prefix		prefix of the attribute in its namespace, or null
	 * @param name			local name
	 * @param value			value
	 */
	public Attribute(String namespaceURI, String prefix, String name, String value) {
		this.namespaceURI = namespaceURI;
		this.prefix = prefix;
		this.name = name;
		this.value = value;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the qualified name: "prefix:name", or the name without a prefix
	 */
	public String getUniqueName() {
		// Example: prefix "nc" with name "type" gives "nc:type"; a null prefix gives "type".
		return prefix == null ? name : prefix + ":" + name;
	}
}
