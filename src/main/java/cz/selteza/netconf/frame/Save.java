/*
 * Writes a tree of values into DOM elements under a parent element. save walks a Saveable's
 * children by unique name and picks a branch by the child's type: leaves and leaf-list entries
 * become text elements, anyxml trees are imported whole, and containers and lists recurse through
 * saveContainer and saveList, which call save for their contents. Every element is made in the
 * caller's Document with the node's namespace, name and prefix, and attributes are added after the
 * element exists.
 */
package cz.selteza.netconf.frame;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

class Save {

	/**
	 * A presence container is written even when empty, and any container with values is written; a
	 * non-presence container with no values writes nothing. result is null only when hasValues is
	 * false, so save never gets a null parent.
	 */
	static void saveContainer(Container c, Document doc, Element base) {
		
		Element result=null;
		
		boolean hasValues=c.hasValues();
		if (c.presence || hasValues) {
			result=(Element)base.appendChild(doc.createElementNS(c.namespaceURI, c.name));
			result.setPrefix(c.prefix);
		}
		if (hasValues) save(c, doc, result);
	}
	
	/**
	 * Each list entry with values gets its own element named after the list, so three filled
	 * entries give three sibling elements; a null array writes nothing.
	 */
	static void saveList(List l, Document doc, Element base) {
		ListValue[] values;
		if ((values=l.getValues())==null) return;
		for (ListValue lv : values)
			if (lv.hasValues()) {
				Element result=(Element)base.appendChild(doc.createElementNS(l.namespaceURI, l.name));
				result.setPrefix(l.prefix);
				save(lv, doc, result);
			}
	}
	
	static void save(Saveable node, Document doc, Element base) {
		for (String u : node.getUniqueNames()) {
			Object n=node.getElementByUniqueName(u);
			String v;
			
			if (n instanceof Leaf) {
				Leaf leaf=(Leaf)n;
				// A null canonical value means the leaf is unset, so no element is written.
				if ((v=node.getLeafCanonicalValue(leaf))!=null) {
					Element result=(Element)base.appendChild(doc.createElementNS(leaf.namespaceURI, leaf.name));
					result.setPrefix(leaf.prefix);
					result.setTextContent(v);
					saveAttributes(result, doc, node.getLeafAttributes(leaf));
				}
			}

			if (n instanceof LeafList) {
				LeafList leafList=(LeafList)n;
				String[] values=node.getLeafListCanonicalValues(leafList);
				// i walks the attribute array in step with values, so for values {"a","b"} entries
				// 0 and 1 are used and the array must be at least as long; a null value gives an
				// element with no text.
				int i=0;
				if (values!=null) {
					for (String s : values) {
						Element result=(Element)base.appendChild(doc.createElementNS(leafList.namespaceURI, leafList.name));
						result.setPrefix(leafList.prefix);
						if (s!=null) result.setTextContent(s);
						saveAttributes(result, doc, node.getLeafListAttributes(leafList)[i++]);
					}
				}
			}
			
			if (n instanceof Anyxml) {
				Anyxml anyxml=(Anyxml)n;
				Document d;
				// A value without a document element is skipped like an unset leaf.
				if ((d=node.getAnyxmlValue(anyxml))!=null && d.getDocumentElement()!=null) {
					try {
						Element a=(Element)doc.importNode(d.getDocumentElement(), true);
						base.appendChild(a);
						saveAttributes(a, doc, node.getAnyxmlAttributes(anyxml));
					} catch (Exception e) {
						// import failed, copy the tree node by node
						Element x=d.getDocumentElement();
						appendNode(doc, base, x);
						// appendNode adds the copy as base's last child, so the attributes land on
						// it.
						saveAttributes((Element)base.getLastChild(), doc, node.getAnyxmlAttributes(anyxml));
					}
				}
			}
			
			if (n instanceof Container) saveContainer((Container)n, doc, base);
			else if (n instanceof ContainerReference) {
				// The cast requires that only ListValue nodes hold reference children; the
				// resolved mirror container is then saved like an ordinary one.
				ListValue lv=(ListValue)node;
				ContainerReference cr=(ContainerReference)n;
				saveContainer(lv.getMirrorContainer(cr), doc, base);
			}
			
			if (n instanceof List) saveList((List)n, doc, base);
			else if (n instanceof ListReference) {
				ListValue lv=(ListValue)node;
				ListReference lr=(ListReference)n;
				saveList(lv.getMirrorList(lr), doc, base);
			}
			
		}
	}
	
	/**
	 * Copies node and every following sibling into base, recursing into each element's first child
	 * to rebuild whole subtrees; only elements and text are copied, other node kinds are dropped.
	 */
	private static void appendNode(Document doc, Element base, org.w3c.dom.Node node) {
		if (node instanceof Element) {
			Element x=doc.createElementNS(((Element) node).getNamespaceURI(), ((Element) node).getLocalName());
			x.setPrefix(((Element) node).getPrefix());
			if (node.hasChildNodes())
				appendNode(doc, x, node.getFirstChild()); else x.setTextContent(node.getTextContent());
			NamedNodeMap nnm=((Element) node).getAttributes();
			for (int k=0; k<nnm.getLength(); k++) {
				Attr at=(Attr)nnm.item(k);
				try {
					// A failure on one attribute is printed and the remaining attributes are still
					// copied.
					if (at.getNamespaceURI()!=null) {
						Attr a=doc.createAttributeNS(at.getNamespaceURI(), at.getName());
						a.setPrefix(at.getPrefix());
						a.setValue(at.getValue());
						x.setAttributeNode(a);
					} else {
						Attr a=doc.createAttribute(at.getName());
						a.setValue(at.getValue());
						x.setAttributeNode(a);
					}
				} catch (Exception e) {
					System.out.println(">>> "+at.getNamespaceURI());
					e.printStackTrace();
				}
			}
			base.appendChild(x);
		} else if (node instanceof Text) base.appendChild(doc.createTextNode(node.getNodeValue()));
		// Siblings are walked in a loop, so a long run of them does not deepen recursion;
		// attribute errors here are not caught.
		org.w3c.dom.Node s=node.getNextSibling();
		while (s!=null) {
			if (s instanceof Element) {
				Element x=doc.createElementNS(((Element) s).getNamespaceURI(), ((Element) s).getLocalName());
				x.setPrefix(((Element) s).getPrefix());
				NamedNodeMap nnm=((Element) s).getAttributes();
				for (int k=0; k<nnm.getLength(); k++) {
					Attr at=(Attr)nnm.item(k);
					if (at.getNamespaceURI()!=null) {
						Attr a=doc.createAttributeNS(at.getNamespaceURI(), at.getName());
						a.setPrefix(at.getPrefix());
						a.setValue(at.getValue());
						x.setAttributeNode(a);
					} else {
						Attr a=doc.createAttribute(at.getName());
						a.setValue(at.getValue());
						x.setAttributeNode(a);
					}
				}
				if (s.hasChildNodes()) appendNode(doc, x, s.getFirstChild()); else x.setTextContent(s.getTextContent());
				base.appendChild(x);
			} else if (s instanceof Text) base.appendChild(doc.createTextNode(s.getNodeValue()));
			s=s.getNextSibling();
		}
	}

	/**
	 * Namespaced attributes are created with getUniqueName as the qualified name and set by
	 * namespace; others are set by plain name. An empty list leaves the element unchanged.
	 */
	private static void saveAttributes(Element e, Document doc, java.util.List<Attribute> atts) {
		for (int i=0; i<atts.size(); i++) {
			Attribute a=atts.get(i);
			if (a.getNamespaceURI()==null)
				e.setAttribute(a.getName(), a.getValue()); else {
					Attr x=doc.createAttributeNS(a.getNamespaceURI(), a.getUniqueName());
					x.setValue(a.getValue());
					e.setAttributeNodeNS(x);
				}
		}
	}
	
}
