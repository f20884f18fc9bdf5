package cz.selteza.netconf.transport;

/**
 * A failure of the transport under a NETCONF session, as reported to
 * {@link NetconfCatcher.ConnectionListener#transportError}.
 */
public class NetconfTransportError {

	/**
	 * What went wrong.
	 */
	public enum TransportFailCause {
		/** The connection could not be opened (refused, unknown host, TLS handshake, keys) or closed cleanly. */
		CAUSE_CONNECTION_TROUBLES,
		/** An open connection ended without the client asking for it. */
		CAUSE_CONNECTION_LOST,
		/** The server's hello was missing, malformed or shares no base protocol version. */
		CAUSE_HELLO_FAILED,
		/** A message from the server could not be parsed. */
		CAUSE_MALFORMED_MESSAGE
	}

	private final Exception exception;
	private final TransportFailCause cause;

	public NetconfTransportError(Exception exception, TransportFailCause cause) {
		this.exception = exception;
		this.cause = cause;
	}

	/**
	 * @return the exception which describes the failure (its message is meant for the user)
	 */
	public Exception getException() {
		return exception;
	}

	public TransportFailCause getFailCause() {
		return cause;
	}
}
