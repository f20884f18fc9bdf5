/*
 * Parses a bridge element into a BridgeInfo holding its id, its STP flag and the names of the
 * interfaces bonded to it. The path is empty, so the node passed to getContainerInstance is itself
 * the bridge element whose children are dispatched.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BridgeInfoFactoryData extends AbstractSingleContainerFactory<BridgeInfoFactoryData.BridgeInfo> {
	public static class BridgeInfo extends Container {
		private String bridgeId;
		private List<String> bondedInterfaces = new ArrayList<>();
		private boolean stp;

		private BridgeInfo() {
			super();
		}

		public List<String> getBondedInterfaces() {
			return bondedInterfaces;
		}

		public String getBridgeId() {
			return bridgeId;
		}

		public boolean isStp() {
			return stp;
		}
	}

	private static final String STP_TRUE_VALUE = "1";

	@Override
	protected void prepareNodeActions(Map<String, NodeAction<BridgeInfo>> nodeActions) {
		nodeActions.put(NetconfTagDefinition.BRIDGE_ID, (container, node) -> container.bridgeId = node.getTextContent());
		// Only the exact text "1" turns STP on; "0", "true" or any other text leaves it false.
		nodeActions.put(NetconfTagDefinition.BRIDGE_STP_STATE, (container, node) -> container.stp = STP_TRUE_VALUE.equals(node.getTextContent()));
		nodeActions.put(NetconfTagDefinition.BRIDGE_ASSOCIATED_INTERFACES, (container, node) -> {
			if (node != null) {
				Element elem = (Element) node;
				// getElementsByTagName searches all descendants, not just direct children. Each
				// match adds its text in document order, and a repeated associated-interfaces
				// element appends to the same list.
				NodeList activeInterfaces = elem.getElementsByTagName(NetconfTagDefinition.BRIDGE_INTERFACE);

				for (int i = 0; i < activeInterfaces.getLength(); i++) {
					container.bondedInterfaces.add(activeInterfaces.item(i).getTextContent());
				}
			}
		});
	}

	@Override
	protected void prepareNodeNamePath(List<String> pathList) {
		// empty
	}

	@Override
	protected BridgeInfo prepareOutputContainer() {
		return new BridgeInfo();
	}
}
