/*
 * Gives factories a per-tag dispatch loop: a subclass registers one action per child element name,
 * and processTargetNodes creates a fresh container, walks the direct children of the given node
 * and lets each matching action fill that container. Elements with no action are logged at debug
 * level and skipped, so unknown tags never stop parsing.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.utility.Utility;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractActionContainerFactory<T extends AbstractContainerFactory.Container>
		extends AbstractContainerFactory<T> {
	@FunctionalInterface
	protected interface NodeAction<U> {
		void doNodeAction(U container, Node node);
	}

	protected abstract void prepareNodeActions(Map<String, NodeAction<T>> nodeActions);

	protected T processTargetNodes(Node targetNode) {
		T outputContainer = prepareOutputContainer();

		// prepare node actions
		Map<String, NodeAction<T>> nodeActions = new TreeMap<>();
		// The map is rebuilt on every call, so each parse uses the actions the subclass registers
		// at that moment.
		prepareNodeActions(nodeActions);

		// process nodes one by one
		NodeList detailNodes = targetNode.getChildNodes();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			// Text and comment nodes have no local name and are skipped. If several children share
			// a name, their actions run in document order, so a later one overwrites a field set
			// earlier.
			if (node == null || !Utility.isNotStringEmpty(node.getLocalName()))
				continue;
			NodeAction<T> nodeAction = nodeActions.get(node.getLocalName());
			if (nodeAction != null) {
				// action for node exists
				nodeAction.doNodeAction(outputContainer, node);
			} else {
				// action for node not found -> ignore and debug log
				TurrisLog.debug(getClass(),
						String.format("No action specified for node with name: %s", node.getLocalName()));
			}
		}

		return outputContainer;
	}
}
