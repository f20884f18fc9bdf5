/*
 * Parses one address element into its address text and an AddressType. The path is empty, so the
 * given node is the address element itself, and the type text is mapped to an enum constant
 * through its type code.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

public class InterfaceAddressFactoryData
		extends AbstractSingleContainerFactory<InterfaceAddressFactoryData.InterfaceAddress> {
	public static class InterfaceAddress extends Container {
		public enum AddressType {
			TYPE_ETHER("link/ether"), TYPE_IPV4("inet"), TYPE_IPV6("inet6"), TYPE_UNKNOWN("unknown");
			private static final AddressType FALLBACK_TYPE = TYPE_UNKNOWN;

			private String typeCode;

			private AddressType(String typeCode) {
				this.typeCode = typeCode;
			}

			/**
			 * Does a linear search by exact, case-sensitive code. For example, "inet6" gives
			 * TYPE_IPV6 and "unknown" matches TYPE_UNKNOWN directly, while "ppp" or null matches
			 * nothing and returns TYPE_UNKNOWN after a debug log.
			 */
			public static AddressType getAddressTypeForTypeCode(String addressType) {
				for (AddressType type : AddressType.values()) {
					if (type.typeCode.equals(addressType)) {
						return type;
					}
				}
				TurrisLog.debug(AddressType.class, String.format(
						"Cannot find WIFI role for role name: %s -> using: %s", addressType, FALLBACK_TYPE.typeCode));
				return FALLBACK_TYPE;
			}
		}

		private String address;
		/**
		 * Stays null when the address element has no type child, so TYPE_UNKNOWN only appears when
		 * a type text was present but not recognised.
		 */
		private AddressType type;

		private InterfaceAddress() {
			super();
		}

		public String getAddress() {
			return address;
		}

		public AddressType getType() {
			return type;
		}
	}

	@Override
	protected void prepareNodeActions(Map<String, NodeAction<InterfaceAddress>> nodeActions) {
		nodeActions.put(NetconfTagDefinition.INTERFACE_ADDRESS_ADDRESS, (container, node) -> container.address = node.getTextContent());
		nodeActions.put(NetconfTagDefinition.INTERFACE_ADDRESS_TYPE, (container, node) -> container.type = InterfaceAddress.AddressType
				.getAddressTypeForTypeCode(node.getTextContent()));
	}

	@Override
	protected void prepareNodeNamePath(List<String> pathList) {
		// empty
	}

	@Override
	protected InterfaceAddress prepareOutputContainer() {
		return new InterfaceAddress();
	}
}
