package cz.selteza.netconf.yuma;

import cz.selteza.netconf.transport.Capability;

/**
 * Capability of a YANG module: announced as "base-uri?module=name" (RFC 6020, section 5.6.4).
 */
public class YANGCapability extends Capability {

	private final String moduleName;

	/**
	 * @param capabilityBaseURI	the capability URI without parameters
	 * @param namespaceURI		the module's namespace
	 * @param prefix			the module's prefix
	 * @param moduleName		the module's name
	 */
	public YANGCapability(String capabilityBaseURI, String namespaceURI, String prefix, String moduleName) {
		super(capabilityBaseURI, namespaceURI, prefix);
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}

	@Override
	public String getCapabilityURI() {
		return getCapabilityBaseURI() + "?module=" + moduleName;
	}
}
