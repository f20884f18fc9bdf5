/*
 * Base of the container factories: a subclass names an element path and supplies empty containers,
 * and findStartNode follows that path down from a root node before subclasses parse below it.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractContainerFactory<T extends AbstractContainerFactory.Container> {
	/**
	 * Static inner class serving for encapsulating XML parsed data.
	 */
	public static abstract class Container {
		private final long containerUpdateTimestamp;

		protected Container() {
			// Set when prepareOutputContainer runs, before any child is parsed, so it holds the
			// wall-clock parse time in milliseconds since the epoch.
			containerUpdateTimestamp = System.currentTimeMillis();
		}

		/**
		 * @return Timestamp of data retrieval
		 */
		public long getContainerUpdateTimestamp() {
			return containerUpdateTimestamp;
		}
	}

	protected Node findStartNode(Node rootNode) {
		List<String> nodeNames = new ArrayList<>();
		prepareNodeNamePath(nodeNames);

		Node searchedNode = rootNode;
		for (String nodeName : nodeNames) {
			NodeList childNodes = searchedNode.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node currentChild = childNodes.item(i);
				// Matches on getNodeName, which includes any namespace prefix. If no child
				// matches, searchedNode stays put and the next name is searched from the same
				// node. An empty path returns rootNode itself.
				if (Utility.isNotStringEmpty(nodeName) && nodeName.equals(currentChild.getNodeName())) {
					searchedNode = currentChild;
					break;
				}
			}
		}

		return searchedNode;
	}

	protected abstract void prepareNodeNamePath(List<String> pathList);

	protected abstract T prepareOutputContainer();
}
