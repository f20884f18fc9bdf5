/*
 * Builds a NETCONF get request and reads its reply. The constructor creates the rpc, merges the
 * children of each Config's anyxml value into one subtree filter on its input, and links the data
 * node to its output. GetReply.getData then reads the data document from that output. It shows
 * only what the last reply loaded into this rpc put there.
 */
package cz.selteza.netconf;

import cz.selteza.netconf.frame.Anyxml;
import cz.selteza.netconf.frame.Attribute;
import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.frame.RpcReply;
import cz.selteza.netconf.transport.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The &lt;get&gt; operation retrieves running configuration and device state information.
 * <p>
 * Use: <code>Get get = new Get(session, config); Get.GetReply reply = get.new
 * GetReply(get.executeSync(handler));</code>
 */
public class Get extends Operation {

	private final Anyxml filter = new Anyxml(Session.BASE_1_0, "filter");
	private final Anyxml data = new Anyxml(Session.BASE_1_0, "data");

	/**
	 * @param server	the session for server
	 * @param configs	subtree filters; their subtrees are joined into one filter (RFC 6241,
	 *            		section 6). Without any, everything is retrieved.
	 */
	public Get(Session server, Config... configs) {
		super(server);
		this.operation = new Rpc(Session.BASE_1_0, "get");
		// With no configs, no filter node is linked or assigned, so the request carries no filter.
		if (configs.length > 0) {
			Document doc = filter.createEmptyDocument();
			Element root = doc.getDocumentElement();
			for (Config config : configs) {
				// Each child of a config's document element is deep-imported as it is. Two configs
				// that select the same top element therefore give two sibling elements, not one
				// merged element.
				for (Node n = config.createAnyxmlValue().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
					root.appendChild(doc.importNode(n, true));
				}
			}
			// linkAnyxml returns the node it links, so the filter is linked and assigned in one
			// step. The attribute has no namespace and no prefix, so it is written as
			// type="subtree".
			this.operation.getInput().assignAnyxml(this.operation.getInput().linkAnyxml(filter), doc,
					new Attribute(null, null, "type", "subtree"));
		}
		this.operation.getOutput().linkAnyxml(data);
	}

	/**
	 * The reply to a get.
	 */
	public class GetReply extends Operation.Reply {

		public GetReply(RpcReply reply) {
			super(reply);
		}

		/**
		 * @return a document whose document element is the reply's &lt;data&gt; (the selected
		 *         subtrees are its children), or null if the reply holds no data
		 */
		public Document getData() {
			// Returns null until a reply with a data child has been loaded into the output.
			return operation.getOutput().getAnyxmlValue(data);
		}
	}
}
