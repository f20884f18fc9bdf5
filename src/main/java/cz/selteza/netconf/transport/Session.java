package cz.selteza.netconf.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State of one NETCONF session: what the server announced in its hello message and whether
 * the session can carry requests. A {@link NetconfCatcher} fills it in.
 */
public class Session {

	/**
	 * Namespace of the NETCONF base protocol elements (rpc, rpc-reply, hello, get, lock...).
	 */
	public static final String BASE_NAMESPACE = "urn:ietf:params:xml:ns:netconf:base:1.0";

	public static final Capability BASE_1_0 = new Capability("urn:ietf:params:netconf:base:1.0", BASE_NAMESPACE, null);
	public static final Capability BASE_1_1 = new Capability("urn:ietf:params:netconf:base:1.1", BASE_NAMESPACE, null);
	public static final Capability CANDIDATE_1_0 = new Capability("urn:ietf:params:netconf:capability:candidate:1.0", BASE_NAMESPACE, null);
	public static final Capability STARTUP_1_0 = new Capability("urn:ietf:params:netconf:capability:startup:1.0", BASE_NAMESPACE, null);

	private final List<String> serverCapabilities = new ArrayList<String>();
	private volatile boolean active;
	private volatile boolean chunkedFraming;

	/**
	 * Records the server's hello: its capabilities. The session becomes active;
	 * chunked framing (RFC 6242) is used from now on when the server announced base:1.1, which
	 * the client always announces.
	 */
	synchronized void helloReceived(List<String> capabilities) {
		serverCapabilities.clear();
		serverCapabilities.addAll(capabilities);
		chunkedFraming = BASE_1_1.isPresentOnServer(this);
		active = true;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the capability URIs the server announced, as written in its hello
	 */
	public synchronized List<String> getServerCapabilities() {
		return Collections.unmodifiableList(new ArrayList<String>(serverCapabilities));
	}

	/**
	 * @return true after the hello exchange until the session or connection ends
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return true when messages are framed in chunks (both sides announced base:1.1),
	 *         false for the end-of-message framing of base:1.0
	 */
	public boolean isChunkedFramingSupported() {
		return chunkedFraming;
	}
}
