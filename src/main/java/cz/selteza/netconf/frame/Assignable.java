package cz.selteza.netconf.frame;

import org.w3c.dom.Document;

/**
 * Holds the values (and attributes) of the leaves, leaf-lists and anyxml nodes linked to it.
 */
public interface Assignable {

	/**
	 * @return the leaf's value, or null if none is assigned
	 */
	String getLeafCanonicalValue(Leaf leaf);

	/**
	 * @return the attributes of the leaf's element (never null)
	 */
	java.util.List<Attribute> getLeafAttributes(Leaf leaf);

	/**
	 * @return the leaf-list's values, or null if none are assigned
	 */
	String[] getLeafListCanonicalValues(LeafList leafList);

	/**
	 * @return the attributes of each of the leaf-list's elements, in the order of the values
	 */
	java.util.List<Attribute>[] getLeafListAttributes(LeafList leafList);

	/**
	 * @return the anyxml's value, or null if none is assigned
	 */
	Document getAnyxmlValue(Anyxml anyxml);

	/**
	 * @return the attributes of the anyxml's element (never null)
	 */
	java.util.List<Attribute> getAnyxmlAttributes(Anyxml anyxml);
}
