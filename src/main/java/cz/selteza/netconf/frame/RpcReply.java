/*
 * Wraps a parsed rpc-reply element and answers questions about it by looking only at its direct
 * children in the base namespace. load hands the same element to the rpc's output container, which
 * copies those children into the linked nodes.
 */
package cz.selteza.netconf.frame;

import cz.selteza.netconf.transport.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A received rpc-reply message.
 */
public class RpcReply {

	private final Element reply;

	/**
	 * @param document	parsed message whose document element is rpc-reply
	 */
	public RpcReply(Document document) {
		this.reply = document.getDocumentElement();
	}

	/**
	 * @return message-id of the rpc this reply answers, or null if the server gave none
	 */
	public String getMessageId() {
		// A null id matches no pending request, so such a reply reaches no listener.
		return reply.hasAttribute("message-id") ? reply.getAttribute("message-id") : null;
	}

	/**
	 * @return true if the reply is a plain &lt;ok/&gt;
	 */
	public boolean isOk() {
		// True whenever an ok child exists, whatever else the reply holds.
		return child(reply, "ok") != null;
	}

	/**
	 * @return true if the reply holds an rpc-error
	 */
	public boolean isError() {
		return child(reply, "rpc-error") != null;
	}

	/**
	 * @return text of the first rpc-error: its error-message, else its error-tag; null when
	 *         there is no rpc-error
	 */
	public String getErrorMessage() {
		Element error = child(reply, "rpc-error");
		if (error == null) {
			return null;
		}
		Element text = child(error, "error-message");
		if (text == null) {
			text = child(error, "error-tag");
		}
		// Example: an rpc-error holding only <error-tag> invalid-value </error-tag> gives
		// "invalid-value". One with neither child gives the literal "rpc-error".
		return text != null ? text.getTextContent().trim() : "rpc-error";
	}

	/**
	 * Loads this reply's content into the rpc's output container: each child of rpc-reply
	 * fills the output's node with the same namespace and name (values from earlier replies
	 * are dropped first).
	 * 
	 * @param rpc	the rpc this reply answers
	 */
	public void load(Rpc rpc) {
		rpc.getOutput().load(reply);
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Children with another namespace or another local name are skipped, and deeper
			// descendants are never searched.
			if (n instanceof Element && name.equals(n.getLocalName())
					&& Session.BASE_NAMESPACE.equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}
}
