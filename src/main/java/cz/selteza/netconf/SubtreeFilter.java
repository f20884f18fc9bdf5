/*
 * Turns paths of element names into a subtree filter. encode normalises path strings and joins
 * them. parseNodesString splits that encoded form and builds nested elements under a given parent,
 * one level per name, reusing elements already there. The two are meant to be used in that order,
 * because encode collapses whitespace so that every name is followed by exactly one space.
 */
package cz.selteza.netconf;

import cz.selteza.netconf.transport.Capability;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns subtree strings into the elements of a subtree filter (RFC 6241, section 6).
 * <p>
 * A subtree string is a path of element names separated by spaces, from the top down: "stats"
 * selects the whole &lt;stats&gt; subtree, "stats meminfo" only &lt;meminfo&gt; within it.
 * The encoded form joins the subtree strings with {@link #SEPARATOR}.
 */
public final class SubtreeFilter {

	/**
	 * Separates the subtree strings in the encoded form.
	 */
	public static final String SEPARATOR = ";";

	/**
	 * No instances; only the static members are used.
	 */
	private SubtreeFilter() {
	}

	/**
	 * @param subtree	the first subtree string
	 * @param subtrees	more subtree strings
	 * @return the subtree strings, with single spaces between the names, joined with
	 *         {@link #SEPARATOR}; empty ones are left out
	 */
	public static String encode(String subtree, String... subtrees) {
		StringBuilder sb = new StringBuilder();
		String[] all = new String[subtrees.length + 1];
		all[0] = subtree;
		System.arraycopy(subtrees, 0, all, 1, subtrees.length);
		for (String s : all) {
			// Example: encode("a", " ", "b \t c") returns "a;b c". Blank strings and null strings
			// become empty and are dropped.
			String path = s == null ? "" : s.trim().replaceAll("\\s+", " ");
			if (path.length() > 0) {
				// The separator goes only before a second or later path, so there is none at
				// either end.
				sb.append(sb.length() > 0 ? SEPARATOR : "").append(path);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the elements of the subtrees to the parent, in the capability's namespace (as the
	 * default namespace, without a prefix). Subtrees which share their first names share those
	 * elements; where one subtree selects a whole element, narrower ones within it are dropped.
	 * 
	 * @param cap		capability of the elements
	 * @param doc		document of the parent
	 * @param parent	the element which gets the subtrees
	 * @param nodes		the encoded form (when topLevel) or one subtree string
	 * @param topLevel	true if nodes is the encoded form of several subtrees
	 * @throws org.w3c.dom.DOMException if a name is not an XML name
	 */
	public static void parseNodesString(Capability cap, Document doc, Element parent, String nodes, boolean topLevel) {
		if (topLevel) {
			// Empty pieces, as in "a;;b", are skipped.
			for (String subtree : nodes.split(SEPARATOR)) {
				if (subtree.length() > 0) {
					parseNodesString(cap, doc, parent, subtree, false);
				}
			}
			return;
		}
		// The first name is handled here. The rest, after the first space, goes to a recursive
		// call under the element found or made for that name.
		int space = nodes.indexOf(' ');
		String name = space < 0 ? nodes : nodes.substring(0, space);
		Element element = null;
		for (Node n = parent.getFirstChild(); n != null && element == null; n = n.getNextSibling()) {
			// Only a child with the same local name in the capability's namespace counts; the
			// first such child is used.
			if (n instanceof Element && name.equals(n.getLocalName()) && cap.getNamespaceURI().equals(n.getNamespaceURI())) {
				element = (Element) n;
			}
		}
		if (element == null) {
			// A new element stays empty, selecting its whole subtree, unless more names follow. In
			// that case the recursion below adds them as children.
			element = (Element) parent.appendChild(doc.createElementNS(cap.getNamespaceURI(), name));
		} else if (!element.hasChildNodes()) {
			// an empty element already selects its whole subtree
			return;
		} else if (space < 0) {
			// this subtree selects the whole element, so the narrower ones go
			while (element.hasChildNodes()) {
				element.removeChild(element.getFirstChild());
			}
		}
		// Example: "stats meminfo;stats cpu" gives stats holding meminfo and cpu. "stats
		// meminfo;stats" first builds stats/meminfo, then the second path empties stats.
		// "stats;stats meminfo" stops at the empty stats, so only stats remains.
		if (space >= 0) {
			parseNodesString(cap, doc, element, nodes.substring(space + 1), false);
		}
	}
}
