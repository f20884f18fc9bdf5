/*
 * Wraps a list so that each ListValue can keep its own copy of it.
 */
package cz.selteza.netconf.frame;

/**
 * Stands in a list's value for a list; each value has its own copy of it (its mirror).
 */
public class ListReference {

	final List list;

	ListReference(List list) {
		this.list = list;
	}
}
