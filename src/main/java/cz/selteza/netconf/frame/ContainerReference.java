/*
 * Wraps a container so that each ListValue can create and find its own copy of it.
 */
package cz.selteza.netconf.frame;

/**
 * Stands in a list's value for a container; each value has its own copy of it (its mirror).
 */
public class ContainerReference {

	final Container container;

	ContainerReference(Container container) {
		this.container = container;
	}
}
