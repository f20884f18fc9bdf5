/*
 * Parses a snapshot history into a map of containers, one per named entry per snapshot.
 * getContainersMapInstance descends to NETWORK_HISTORY and then SNAPSHOTS, reads each SNAPSHOT's
 * TIME, and passes every parameter element named by prepareSnapshotParameterNodeName to
 * processDetailNodes. There each child named by prepareParameterDetailNodeName becomes a fresh
 * container. That container is filled by the subclass's per-name actions and handed, with the
 * snapshot time, to addContainerToMap, which alone decides the key and how entries from different
 * snapshots combine.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.NetconfTagDefinition;
import cz.selteza.turris.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractSnapshotMapContainerFactory<T extends AbstractContainerFactory.Container>
		extends AbstractContainerFactory<T> {
	/**
	 * Subclass containers report a name through getName; the key each container is stored under is
	 * chosen by addContainerToMap, not here.
	 */
	public static abstract class InMapContainer extends Container {
		protected InMapContainer() {
			super();
		}

		public abstract String getName();
	}

	@FunctionalInterface
	protected interface SnapshotMapNodeAction<U> {
		void doNodeAction(U container, Node node, long snapshotTimestamp);
	}

	private static final int INITIAL_TIME_VALUE = -1;

	/**
	 * Called once per parsed entry, after all of that entry's child actions have run, with the
	 * time of the snapshot the entry came from.
	 */
	protected abstract void addContainerToMap(Map<String, T> containersMap, T container, long snapshotTimestamp);

	private void processDetailNodes(Map<String, T> containersMap, Node snapshotDetailsNode, long snapshotId) {
		// prepare node actions
		Map<String, SnapshotMapNodeAction<T>> nodeActions = new TreeMap<>();
		// Actions are rebuilt once per parameter element and shared by every entry inside it.
		prepareNodeActions(nodeActions);

		// process all detail nodes one by one
		NodeList detailNodes = snapshotDetailsNode.getChildNodes();
		for (int i = 0; i < detailNodes.getLength(); i++) {
			Node node = detailNodes.item(i);
			if (!Utility.isNotStringEmpty(node.getLocalName())
					|| !node.getLocalName().equals(prepareParameterDetailNodeName())) {
				// ignore detail node with bad name
				continue;
			}

			// process details part
			NodeList entryDetailNodes = node.getChildNodes();
			// Each matching detail node gets its own container, so its creation timestamp and
			// fields are independent of its sibling entries.
			T outputContainer = prepareOutputContainer();
			for (int j = 0; j < entryDetailNodes.getLength(); j++) {
				Node entryDetailNode = entryDetailNodes.item(j);
				if (entryDetailNode == null || !Utility.isNotStringEmpty(entryDetailNode.getLocalName())) {
					// ignore unimportant nodes
					continue;
				}
				SnapshotMapNodeAction<T> nodeAction = nodeActions.get(entryDetailNode.getLocalName());
				if (nodeAction != null) {
					nodeAction.doNodeAction(outputContainer, entryDetailNode, snapshotId);
				} else {
					// action for node not found -> ignore and debug log
					TurrisLog.debug(getClass(),
							String.format("No action specified for node with name: %s",
									entryDetailNode.getLocalName()));
				}
			}

			// insert parsed container into map
			addContainerToMap(containersMap, outputContainer, snapshotId);
		}
	}

	public Map<String, T> getContainersMapInstance(Node rootNode) {
		if (rootNode == null) {
			return null;
		}
		Map<String, T> outputContainerMap = prepareMapContainer();
		// Starts at -1 and is never reset per snapshot. Entries read before a snapshot's TIME
		// element therefore get -1 or the previous snapshot's time.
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
						// Cut to the 19 digits of Long.MAX_VALUE before parsing. Non-numeric text
						// throws NumberFormatException out of this method.
						final String truncatedTime = timeValue.substring(0,
								Math.min(timeValue.length(), maxLongString.length()));
						currentSnapshotTimestamp = Long.parseLong(truncatedTime);

					} else if (Utility.isNotStringEmpty(snapshotParameter.getLocalName())
							&& snapshotParameter.getLocalName().equals(prepareSnapshotParameterNodeName())) {
						processDetailNodes(outputContainerMap, snapshotParameter, currentSnapshotTimestamp);
					}
				}
			}
		}

		return outputContainerMap;
	}

	/**
	 * Overridable to change the map type; the default HashMap keeps no key order.
	 */
	protected Map<String, T> prepareMapContainer() {
		return new HashMap<>();
	}

	protected abstract void prepareNodeActions(Map<String, SnapshotMapNodeAction<T>> nodeActions);

	@Override
	protected final void prepareNodeNamePath(List<String> pathList) {
		pathList.add(NetconfTagDefinition.NETWORK_HISTORY);
		pathList.add(NetconfTagDefinition.SNAPSHOTS);
	}

	protected abstract String prepareParameterDetailNodeName();

	protected abstract String prepareSnapshotParameterNodeName();
}
