/*
 * Parses a history of snapshots into one container. findStartNode descends to NETWORK_HISTORY and
 * then SNAPSHOTS, and every SNAPSHOT child is scanned for a TIME element and for parameter
 * elements named by prepareSnapshotParameterNodeName. Each parameter element goes to
 * processTargetNodes with the most recently parsed time, and there the subclass's per-name actions
 * add data to the one shared container. The time is a single variable carried across the whole
 * loop, so the order of TIME and parameter elements inside a snapshot matters.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.NetconfTagDefinition;
import cz.selteza.turris.utility.Utility;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractSnapshotArrayContainerFactory<T extends AbstractContainerFactory.Container>
		extends AbstractContainerFactory<T> {
	@FunctionalInterface
	protected interface SnapshotNodeAction<U> {
		void doNodeAction(U container, Node node, long snapshotTimestamp);
	}

	private static final int INITIAL_TIME_VALUE = -1;

	public T getContainerInstance(Node rootNode) {
		if (rootNode == null) {
			return null;
		}
		T outputContainer = prepareOutputContainer();
		// Stays -1 until the first TIME element is read and is not reset between snapshots. A
		// parameter that appears before any TIME in its snapshot therefore gets -1 or the previous
		// snapshot's time.
		long currentSnapshotTimestamp = INITIAL_TIME_VALUE;

		final Node startNode = findStartNode(rootNode);

		// look for all entries to process
		NodeList detailNodes = startNode.getChildNodes();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			if (!Utility.isNotStringEmpty(node.getLocalName())) {
				// ignored node
				continue;
			}

			if (NetconfTagDefinition.SNAPSHOT.equals(node.getLocalName())) {
				// process snapshot entry
				NodeList snapshotDetails = node.getChildNodes();
				for (int j = 0; j < snapshotDetails.getLength(); j++) {
					Node snapshotParameter = snapshotDetails.item(j);

					if (NetconfTagDefinition.TIME.equals(snapshotParameter.getLocalName())) {
						// ONLY FIRST NINETEEN CHARACTERS REPRESENT TIME VALUE, REST STAYS UNUSED
						final String timeValue = snapshotParameter.getTextContent();
						final String maxLongString = String.valueOf(Long.MAX_VALUE);
						// The cut uses the digit count of Long.MAX_VALUE, which is 19, so a
						// 22-character value keeps its first 19 characters. Text that is not a
						// valid long after the cut makes parseLong throw NumberFormatException out
						// of getContainerInstance.
						final String truncatedTime = timeValue.substring(0,
								Math.min(timeValue.length(), maxLongString.length()));
						currentSnapshotTimestamp = Long.parseLong(truncatedTime);

					} else if (Utility.isNotStringEmpty(snapshotParameter.getLocalName())
							&& snapshotParameter.getLocalName().equals(prepareSnapshotParameterNodeName())) {
						processTargetNodes(outputContainer, snapshotParameter, currentSnapshotTimestamp);
					}
				}
			}
		}

		return outputContainer;
	}

	protected abstract void prepareNodeActions(Map<String, SnapshotNodeAction<T>> nodeActions);

	@Override
	protected final void prepareNodeNamePath(List<String> pathList) {
		pathList.add(NetconfTagDefinition.NETWORK_HISTORY);
		pathList.add(NetconfTagDefinition.SNAPSHOTS);
	}

	protected abstract String prepareSnapshotParameterNodeName();

	protected void processTargetNodes(T outputContainer, Node targetNode, long snapshotTimestamp) {
		// prepare node actions
		Map<String, SnapshotNodeAction<T>> nodeActions = new TreeMap<>();
		// Actions are rebuilt for each parameter element, but all of them write into the same
		// outputContainer.
		prepareNodeActions(nodeActions);

		NodeList detailNodes = targetNode.getChildNodes();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			if (node == null || !Utility.isNotStringEmpty(node.getLocalName())) {
				// ignore unimportant nodes
				continue;
			}
			SnapshotNodeAction<T> nodeAction = nodeActions.get(node.getLocalName());
			if (nodeAction != null) {
				nodeAction.doNodeAction(outputContainer, node, snapshotTimestamp);
			} else {
				// action for node not found -> ignore and debug log
				TurrisLog.debug(getClass(),
						String.format("No action specified for node with name: %s", node.getLocalName()));
			}
		}
	}
}
