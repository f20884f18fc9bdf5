/*
 * Holds a capability's base URI, namespace and element prefix. It checks a session's list of
 * server capabilities against the base URI.
 */
package cz.selteza.netconf.transport;

/**
 * A NETCONF capability: the URI announced in the hello message, the XML namespace of the
 * elements it defines and the prefix these elements are written with.
 */
public class Capability {

	private final String capabilityBaseURI;
	private final String namespaceURI;
	private final String prefix;

	/**
	 * @param capabilityBaseURI	the capability URI without parameters (the part before '?')
	 * @param namespaceURI		the namespace of the capability's elements
	 * @param prefix			the prefix of the capability's elements, or null for none
	 */
	public Capability(String capabilityBaseURI, String namespaceURI, String prefix) {
		this.capabilityBaseURI = capabilityBaseURI;
		this.namespaceURI = namespaceURI;
		this.prefix = prefix;
	}

	public String getCapabilityBaseURI() {
		return capabilityBaseURI;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * The URI this side announces in its hello message.
	 * 
	 * @return capability URI, with parameters where the capability has some
	 */
	public String getCapabilityURI() {
		return capabilityBaseURI;
	}

	/**
	 * Checks whether the server announced this capability in its hello message. Only the
	 * base URI is compared; parameters after '?' are ignored.
	 * 
	 * @param session	the session with the server
	 * @return true if the server has this capability
	 */
	public boolean isPresentOnServer(Session session) {
		for (String uri : session.getServerCapabilities()) {
			int q = uri.indexOf('?');
			// Example: the server's "X?module=y" is cut at '?' to "X" and matches a capability
			// whose base URI is "X". An empty capability list gives false.
			if ((q < 0 ? uri : uri.substring(0, q)).equals(capabilityBaseURI)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getCapabilityURI();
	}
}
