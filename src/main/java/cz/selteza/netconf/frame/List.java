/*
 * Names a list node and holds its entries. getValues returns them as a fresh array, or null when
 * the list is empty, so an empty list counts as unset.
 */
package cz.selteza.netconf.frame;

import java.util.ArrayList;

/**
 * A list node: each of its values is written as one element.
 */
public class List {

	final String namespaceURI;
	final String name;
	final String prefix;
	private final java.util.List<ListValue> values = new ArrayList<ListValue>();

	List(String namespaceURI, String name, String prefix) {
		this.namespaceURI = namespaceURI;
		this.name = name;
		this.prefix = prefix;
	}

	/**
	 * @return the list's values, or null if it has none
	 */
	public ListValue[] getValues() {
		return values.isEmpty() ? null : values.toArray(new ListValue[values.size()]);
	}
}
