/*
 * Builds an array of containers from repeated sibling elements. After findStartNode walks the
 * configured path, each direct child named by prepareArrayNodeName is parsed by processTargetNodes
 * into its own container, and the containers keep document order.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractArrayContainerFactory<T extends AbstractContainerFactory.Container>
		extends AbstractActionContainerFactory<T> {
	protected abstract String prepareArrayNodeName();

	public T[] getContainersArrayInstance(Node rootNode) {
		if (rootNode == null) {
			return null;
		}

		List<T> containersList = new ArrayList<>();
		Node startNode = findStartNode(rootNode);

		// look for all entries to process
		NodeList detailNodes = startNode.getChildNodes();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			if (!Utility.isNotStringEmpty(node.getLocalName())
					|| !node.getLocalName().equals(prepareArrayNodeName())) {
				// unimportant node - ignored
				continue;
			}

			// process found node
			containersList.add(processTargetNodes(node));
		}

		// With no matching children this returns a zero-length array. The typed empty array from
		// prepareOutputContainerArray only fixes the runtime element type of the result.
		return containersList.toArray(prepareOutputContainerArray());
	}

	protected abstract T[] prepareOutputContainerArray();
}
