/*
 * Models one rpc. The input container is the operation element that callers link nodes to and
 * assign values on. createDocument wraps the input in an rpc element carrying a message-id. The
 * output container, named rpc-reply in the base namespace, receives a reply through RpcReply.load.
 * The factory methods make nodes in the rpc's capability, so they share the input's namespace and
 * prefix.
 */
package cz.selteza.netconf.frame;

import cz.selteza.netconf.messages.DOMUtils;
import cz.selteza.netconf.transport.Capability;
import cz.selteza.netconf.transport.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An rpc request: the operation element, in its capability's namespace, holds the input;
 * the output receives the reply (see {@link RpcReply#load(Rpc)}).
 */
public class Rpc {

	private final Capability capability;
	private final Container input;
	private final Container output;

	/**
	 * @param capability	capability which defines the operation
	 * @param name			name of the operation element
	 */
	public Rpc(Capability capability, String name) {
		this.capability = capability;
		// The operation element is written even without any input.
		this.input = new Container(capability.getNamespaceURI(), name, capability.getPrefix(), true);
		// Output children are matched by namespace and name on load, so nodes linked here must use
		// the namespace of the reply's children.
		this.output = new Container(Session.BASE_NAMESPACE, "rpc-reply", null, false);
	}

	public Capability getCapability() {
		return capability;
	}

	/**
	 * @return name of the operation element
	 */
	public String getName() {
		return input.name;
	}

	/**
	 * @return the operation element, to link and assign the input to
	 */
	public Container getInput() {
		return input;
	}

	/**
	 * @return the container the reply is loaded into
	 */
	public Container getOutput() {
		return output;
	}

	/**
	 * @return a new container in this rpc's capability, to be linked
	 */
	public Container createContainer(String name) {
		// Not a presence container, unlike the input.
		return new Container(capability.getNamespaceURI(), name, capability.getPrefix(), false);
	}

	/**
	 * @return a new leaf in this rpc's capability, to be linked
	 */
	public Leaf createLeaf(String name) {
		return createLeaf(capability, name);
	}

	/**
	 * @return a new leaf in the given capability, to be linked
	 */
	public static Leaf createLeaf(Capability capability, String name) {
		return new Leaf(capability.getNamespaceURI(), name, capability.getPrefix());
	}

	/**
	 * Writes the request as an rpc message (RFC 6241, section 4.1).
	 * 
	 * @param messageId	the message-id attribute
	 * @return the message
	 */
	public Document createDocument(String messageId) {
		Document doc = DOMUtils.newDocument();
		Element rpc = doc.createElementNS(Session.BASE_NAMESPACE, "rpc");
		// The message-id is set without a namespace, and replies are matched on this same string.
		rpc.setAttribute("message-id", messageId);
		doc.appendChild(rpc);
		Save.saveContainer(input, doc, rpc);
		return doc;
	}
}
