/*
 * Represents one list entry as a Container named after its list. It lazily creates per-entry
 * copies of referenced containers and lists, keyed by the reference object.
 */
package cz.selteza.netconf.frame;

import java.util.HashMap;
import java.util.Map;

/**
 * One value (entry) of a list: its nodes as a container of its own.
 */
public class ListValue extends Container {

	private final Map<Object, Object> mirrors = new HashMap<Object, Object>();

	ListValue(List list) {
		super(list.namespaceURI, list.name, list.prefix, false);
	}

	@Override
	public boolean hasValues() {
		// Mirrors are checked first, then the linked nodes, so a filled mirror on its own makes
		// the entry count as filled.
		for (Object m : mirrors.values()) {
			if (nodeHasValues(m)) {
				return true;
			}
		}
		return super.hasValues();
	}

	/**
	 * @return this value's own container for the reference
	 */
	public Container getMirrorContainer(ContainerReference reference) {
		Container c = (Container) mirrors.get(reference);
		if (c == null) {
			Container r = reference.container;
			// The copy takes only namespace, name, prefix and presence, and starts with no linked
			// nodes and no values. Later calls with the same reference return this same copy.
			mirrors.put(reference, c = new Container(r.namespaceURI, r.name, r.prefix, r.presence));
		}
		return c;
	}

	/**
	 * @return this value's own list for the reference
	 */
	public List getMirrorList(ListReference reference) {
		List l = (List) mirrors.get(reference);
		if (l == null) {
			List r = reference.list;
			mirrors.put(reference, l = new List(r.namespaceURI, r.name, r.prefix));
		}
		return l;
	}
}
