/*
 * Parses the interface list under STATS and then INTERFACES into an array with one
 * InterfaceListItem per INTERFACE element. Scalar children fill the name, use and up state.
 * Wireless, bridge and address children are passed as root nodes to their own factories, and the
 * results are stored on the item. The interface type starts as GENERIC and is switched by a
 * wireless or bridge child.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterfaceListItemFactoryData
		extends AbstractArrayContainerFactory<InterfaceListItemFactoryData.InterfaceListItem> {
	/**
	 * Usable container representing data for one interface
	 */
	public static class InterfaceListItem extends Container {
		public enum InterfaceType {
			GENERIC(0), BRIDGE(1), WIRELESS(2);

			private int number;

			private InterfaceType(int code) {
				this.number = code;
			}

			/**
			 * Linear search over the codes; any number other than 0, 1 or 2 falls back to GENERIC,
			 * so 7 gives GENERIC.
			 */
			public static InterfaceType getInterfaceTypeForNumber(int interfaceNumber) {
				for (InterfaceType type : values()) {
					if (type.number == interfaceNumber) {
						return type;
					}
				}
				return GENERIC;
			}

			public int getNumber() {
				return number;
			}
		}

		private String name;
		private String use;
		private boolean up;

		private InterfaceType type = InterfaceType.GENERIC;

		private List<InterfaceAddressFactoryData.InterfaceAddress> addresses = new ArrayList<>();
		private WifiInfoFactoryData.WifiInfo wifiInfo;
		private BridgeInfoFactoryData.BridgeInfo bridgeInfo;

		private InterfaceListItem() {
			super();
		}

		@Override
		public boolean equals(Object obj) {
			boolean output = false;

			if (obj == null) {
				return false;

			} else if (!(obj instanceof InterfaceListItem)) {
				return false;
			} else {
				InterfaceListItem item = (InterfaceListItem) obj;
				output = name != null ? name.equals(item.name) : false;
			}
			return output;
		}

		@Override
		public int hashCode() {
			return name != null ? name.hashCode() : 0;
		}

		public List<InterfaceAddressFactoryData.InterfaceAddress> getAddressList() {
			return addresses;
		}

		public BridgeInfoFactoryData.BridgeInfo getBridgeInfo() {
			return bridgeInfo;
		}

		public String getName() {
			return name;
		}

		public InterfaceType getType() {
			return type;
		}

		public String getUse() {
			return use;
		}

		public WifiInfoFactoryData.WifiInfo getWifiInfo() {
			return wifiInfo;
		}

		public boolean isUp() {
			return up;
		}
	}

	@Override
	protected String prepareArrayNodeName() {
		return NetconfTagDefinition.INTERFACE;
	}

	@Override
	protected void prepareNodeActions(Map<String, NodeAction<InterfaceListItem>> nodeActions) {
		nodeActions.put(NetconfTagDefinition.INTERFACE_NAME, (container, node) -> container.name = node.getTextContent());
		nodeActions.put(NetconfTagDefinition.INTERFACE_USE, (container, node) -> container.use = node.getTextContent());
		// The presence of the element alone marks the interface up; its text is not read.
		nodeActions.put(NetconfTagDefinition.INTERFACE_UP, (container, node) -> container.up = true);
		nodeActions.put(NetconfTagDefinition.INTERFACE_WIRELESS, (container, node) -> {
			container.type = InterfaceListItem.InterfaceType.WIRELESS;
			// A new factory is made per element. If an interface has both a wireless and a bridge
			// child, whichever comes later in the document sets the type.
			container.wifiInfo = new WifiInfoFactoryData().getContainerInstance(node);
		});
		nodeActions.put(NetconfTagDefinition.INTERFACE_BRIDGE, (container, node) -> {
			container.type = InterfaceListItem.InterfaceType.BRIDGE;
			container.bridgeInfo = new BridgeInfoFactoryData().getContainerInstance(node);
		});
		// Every address child appends a new entry, so an interface keeps all its addresses in
		// document order.
		nodeActions.put(NetconfTagDefinition.INTERFACE_ADDRESS, (container, node) -> container.addresses
				.add(new InterfaceAddressFactoryData().getContainerInstance(node)));
	}

	@Override
	protected void prepareNodeNamePath(List<String> pathList) {
		pathList.add(NetconfTagDefinition.STATS);
		pathList.add(NetconfTagDefinition.INTERFACES);
	}

	@Override
	protected InterfaceListItem prepareOutputContainer() {
		return new InterfaceListItem();
	}

	@Override
	protected InterfaceListItem[] prepareOutputContainerArray() {
		return new InterfaceListItem[0];
	}
}
