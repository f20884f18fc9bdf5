/*
 * Runs the NETCONF message layer over a transport that a subclass supplies. sendHelloMsg sends the
 * client's hello, and whileRpcReplyCatching reads messages until the stream ends. The first
 * message read must be the server's hello, and only once the session is active can sendRpc number
 * and send requests. Each request's listener is stored in pending under its message-id before
 * sending. The reading loop removes and calls that listener when the matching rpc-reply arrives.
 * sessionEnded clears pending and releases blocked sendSyncRpc callers. The closing flag tells an
 * expected end apart from a lost connection.
 */
package cz.selteza.netconf.transport;

import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.frame.RpcHandler;
import cz.selteza.netconf.frame.RpcReply;
import cz.selteza.netconf.frame.RpcReplySpecificListener;
import cz.selteza.netconf.messages.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One NETCONF session over one connection (RFC 6241). A subclass opens the connection and frames
 * the messages; this class does the hello exchange, numbers the rpc requests and matches each
 * rpc-reply to its request.
 * <p>
 * Use: create the subclass, {@link #setConnectionListener(ConnectionListener)}, run
 * {@link #getRunnableConnection(int)} in a new thread. After the hello exchange the listener's
 * sessionReady gets the session, and this catcher is the {@link RpcHandler} for it.
 * {@link #disconnect()} ends the connection. Listener calls come on the connection's thread.
 */
public abstract class NetconfCatcher implements RpcHandler {

	/**
	 * Learns what happens to the connection.
	 */
	public interface ConnectionListener {

		/**
		 * The hello exchange is done: rpc requests can be sent through the catcher. Don't call
		 * sendSyncRpc on this thread.
		 * 
		 * @param catcher	the catcher, which is the session's RpcHandler
		 * @param session	the session with the server's capabilities
		 */
		void sessionReady(NetconfCatcher catcher, Session session);

		/**
		 * The transport failed. When the connection could not be opened nothing follows;
		 * otherwise connectionClosed follows once the connection is closed.
		 * 
		 * @param catcher	the catcher
		 * @param error		the exception, its cause and whether the connection is still alive
		 */
		void transportError(NetconfCatcher catcher, NetconfTransportError error);

		/**
		 * The connection is closed (asked for by disconnect or close-session, or after a
		 * transportError); the session is no longer active.
		 * 
		 * @param catcher	the catcher
		 */
		void connectionClosed(NetconfCatcher catcher);
	}

	/**
	 * How long sendSyncRpc waits for a reply, in milliseconds.
	 */
	public static final long SYNC_REPLY_TIMEOUT = 60000;

	/**
	 * Its active flag gates sendRpc and tells the reading loop whether the server's hello is still
	 * awaited.
	 */
	protected Session session = new Session();
	/**
	 * Volatile because it may be set from any thread while the connection thread reads it. Each
	 * use copies it to a local first.
	 */
	private volatile ConnectionListener listener;
	/**
	 * Changed only under sendLock, and the first request gets 1.
	 */
	private int messageId;
	/**
	 * Guarded by its own monitor, because sender threads add entries and the connection thread
	 * removes them. The keys are decimal message-ids.
	 */
	private final Map<String, RpcReplySpecificListener> pending = new HashMap<String, RpcReplySpecificListener>();
	/**
	 * Serialises numbering and sending, so ids go out in increasing order and two messages never
	 * interleave in doSendDataToServer.
	 */
	private final Object sendLock = new Object();
	/**
	 * Set before an expected end (disconnect, or a sent close-session), so the read loop's final
	 * IOException is not reported as a lost connection.
	 */
	private volatile boolean closing;

	/**
	 * @param name	the name of this catcher, as the subclass gives it
	 */
	public NetconfCatcher(String name) {
	}

	/**
	 * @return the session, active once the hello exchange is done
	 */
	public Session getSession() {
		return session;
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * @param connectionId	id of the connection, for the caller's use
	 * @return the task that opens the connection and then reads messages until it ends; run it
	 *         in its own thread
	 */
	public abstract Runnable getRunnableConnection(int connectionId);

	/**
	 * Closes the connection; no transportError is reported for it, connectionClosed follows.
	 */
	public void disconnect() {
		// Set before the connection is closed, so the reading thread, woken by the close, already
		// sees it.
		closing = true;
		// Deactivating first makes new sendRpc calls fail at once.
		session.setActive(false);
		doDisconnect();
	}

	/**
	 * Closes the connection.
	 * 
	 * @return false if there was no open connection
	 */
	protected abstract boolean doDisconnect();

	/**
	 * Sends one message, framed as the session requires.
	 */
	protected abstract void doSendDataToServer(byte[] data) throws IOException;

	/**
	 * Reads one message, framed as the session requires; blocks until it has come.
	 * 
	 * @throws IOException at the end of the stream
	 */
	protected abstract byte[] doReadDataFromServer() throws IOException;

	/**
	 * Sends the client's hello, announcing base:1.0 and base:1.1. A failure (e.g. of the TLS
	 * handshake) is reported as CAUSE_CONNECTION_TROUBLES and rethrown.
	 */
	protected void sendHelloMsg() throws IOException {
		Document doc = DOMUtils.newDocument();
		Element hello = doc.createElementNS(Session.BASE_NAMESPACE, "hello");
		doc.appendChild(hello);
		Element capabilities = (Element) hello.appendChild(doc.createElementNS(Session.BASE_NAMESPACE, "capabilities"));
		for (Capability c : new Capability[] { Session.BASE_1_0, Session.BASE_1_1 }) {
			capabilities.appendChild(doc.createElementNS(Session.BASE_NAMESPACE, "capability")).setTextContent(c.getCapabilityURI());
		}
		try {
			send(doc);
		} catch (IOException e) {
			// With connectionAlive false, the session ends before the listener hears of the
			// failure. The exception is still rethrown so the caller stops.
			throwTransportException(e, NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_TROUBLES, false);
			throw e;
		}
	}

	/**
	 * Reads messages until the connection ends: first the server's hello, then the replies,
	 * each handed to the listener of its request. An end the client did not ask for is reported
	 * as CAUSE_CONNECTION_LOST.
	 */
	protected void whileRpcReplyCatching() {
		try {
			while (true) {
				byte[] data = doReadDataFromServer();
				Document doc;
				try {
					doc = parse(data);
				} catch (Exception e) {
					// Before the hello the session is inactive, so an unparsable message ends the
					// connection as a hello failure. Afterwards a bad message is reported and the
					// loop goes on reading.
					if (!session.isActive()) {
						throw new HelloException("Malformed hello message: " + e.getMessage());
					}
					throwTransportException(e, NetconfTransportError.TransportFailCause.CAUSE_MALFORMED_MESSAGE, true);
					continue;
				}
				dispatch(doc.getDocumentElement());
			}
		} catch (HelloException e) {
			throwTransportException(e, NetconfTransportError.TransportFailCause.CAUSE_HELLO_FAILED, false);
		} catch (IOException e) {
			// An IOException after disconnect or close-session is the expected end and is not
			// reported.
			if (!closing) {
				throwTransportException(e, NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_LOST, false);
			}
		}
	}

	/**
	 * Reports a transport failure to the listener.
	 * 
	 * @param e					describes the failure
	 * @param cause				what went wrong
	 * @param connectionAlive	false if the connection is gone: the session stops and the
	 *							requests waiting for replies fail
	 */
	protected void throwTransportException(Exception e, NetconfTransportError.TransportFailCause cause, boolean connectionAlive) {
		if (!connectionAlive) {
			sessionEnded();
		}
		// Copied to a local so a concurrent setConnectionListener(null) cannot slip in between the
		// null check and the call.
		ConnectionListener l = listener;
		if (l != null) {
			l.transportError(this, new NetconfTransportError(e, cause));
		}
	}

	/**
	 * Tells the listener that the connection is closed.
	 */
	protected void fireConnectionClosed() {
		sessionEnded();
		ConnectionListener l = listener;
		if (l != null) {
			l.connectionClosed(this);
		}
	}

	public int sendRpc(Rpc rpc) throws IOException {
		return sendRpc(rpc, null);
	}

	public int sendRpc(Rpc rpc, RpcReplySpecificListener replyListener) throws IOException {
		synchronized (sendLock) {
			// Requests made before the hello or after the end fail here without taking an id.
			if (!session.isActive()) {
				throw new IOException("The session is not active.");
			}
			int id = ++messageId;
			String key = Integer.toString(id);
			// The listener is registered before sending, so a reply read on the connection thread
			// right after the send always finds it. Without a listener, the reply is read and
			// dropped.
			if (replyListener != null) {
				synchronized (pending) {
					pending.put(key, replyListener);
				}
			}
			// Only the base close-session sets closing; an rpc with the same name in another
			// namespace does not.
			if (Session.BASE_NAMESPACE.equals(rpc.getCapability().getNamespaceURI()) && "close-session".equals(rpc.getName())) {
				// the server closes the connection after its reply
				closing = true;
			}
			try {
				send(rpc.createDocument(key));
			} catch (IOException e) {
				// The entry is removed so pending holds no listener for a request that never left;
				// the id stays used.
				synchronized (pending) {
					pending.remove(key);
				}
				throw e;
			}
			return id;
		}
	}

	/**
	 * Blocks the caller on a latch that is released by the reply or by sessionEnded. If neither
	 * comes within SYNC_REPLY_TIMEOUT milliseconds, the wait ends with an IOException.
	 */
	public RpcReply sendSyncRpc(Rpc rpc) throws IOException {
		SyncReply waiter = new SyncReply();
		int id = sendRpc(rpc, waiter);
		try {
			if (!waiter.latch.await(SYNC_REPLY_TIMEOUT, TimeUnit.MILLISECONDS)) {
				synchronized (pending) {
					// The entry is removed so a late reply is dropped instead of reaching a waiter
					// that is gone.
					pending.remove(Integer.toString(id));
				}
				throw new IOException("No reply to the request " + id + ".");
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting for the reply to the request " + id + ".");
		}
		// A released latch with no reply means sessionEnded counted it down.
		if (waiter.reply == null) {
			throw new IOException("The connection ended before the reply to the request " + id + ".");
		}
		// Example: a reply whose rpc-error has error-message "bad" becomes IOException("bad"), so
		// callers only receive replies without errors.
		if (waiter.reply.isError()) {
			throw new IOException(waiter.reply.getErrorMessage());
		}
		return waiter.reply;
	}

	private void send(Document doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DOMUtils.dump(doc, out);
		doSendDataToServer(out.toByteArray());
	}

	private static Document parse(byte[] data) throws Exception {
		// anything before the first tag (e.g. a line break after the previous message) is skipped
		int start = 0;
		// Example: the bytes "\n\n<rpc-reply ..." are parsed from index 2. Data with no '<' gives
		// an empty stream, which fails to parse.
		while (start < data.length && data[start] != '<') {
			start++;
		}
		return DOMUtils.newDocument(new ByteArrayInputStream(data, start, data.length - start));
	}

	private void dispatch(Element message) throws HelloException {
		String type = message.getLocalName();
		// While the session is inactive, the only message accepted is the server's hello in the
		// base namespace.
		if (!session.isActive()) {
			if (closing) {
				// disconnect was asked for while connecting
				doDisconnect();
				// The session stays inactive, so any later message lands in this branch as well.
				return;
			}
			if (!"hello".equals(type) || !Session.BASE_NAMESPACE.equals(message.getNamespaceURI())) {
				throw new HelloException("The server sent " + type + " instead of hello.");
			}
			List<String> capabilities = new ArrayList<String>();
			// getElementsByTagNameNS searches all descendants, so capability elements are
			// collected in document order wherever they sit under hello.
			NodeList nodes = message.getElementsByTagNameNS(Session.BASE_NAMESPACE, "capability");
			for (int i = 0; i < nodes.getLength(); i++) {
				capabilities.add(nodes.item(i).getTextContent().trim());
			}
			session.helloReceived(capabilities);
			// isPresentOnServer reads session.getServerCapabilities(), so this check follows
			// helloReceived. A HelloException thrown here makes whileRpcReplyCatching end the
			// session.
			if (!Session.BASE_1_0.isPresentOnServer(session) && !Session.BASE_1_1.isPresentOnServer(session)) {
				throw new HelloException("The server supports no known NETCONF base version.");
			}
			ConnectionListener l = listener;
			if (l != null) {
				l.sessionReady(this, session);
			}
		} else if ("rpc-reply".equals(type)) {
			// RpcReply reads the document element, which is this message.
			RpcReply reply = new RpcReply(message.getOwnerDocument());
			RpcReplySpecificListener replyListener;
			synchronized (pending) {
				// A reply whose id matches no entry is dropped. This covers a sendRpc without a
				// listener, a timed-out sync call, and a reply with no message-id.
				replyListener = pending.remove(reply.getMessageId());
			}
			if (replyListener != null) {
				// Called on the connection thread outside the pending lock, so a blocking listener
				// stalls all further reading.
				replyListener.rpcReplyReceived(reply);
			}
		}
		// other messages (e.g. notifications) are not handled
	}

	/**
	 * Marks the session inactive and releases the requests waiting for replies.
	 */
	private void sessionEnded() {
		session.setActive(false);
		List<RpcReplySpecificListener> waiting;
		synchronized (pending) {
			// Copied and cleared under the lock, then released outside it. Asynchronous listeners
			// are dropped and never hear of the end.
			waiting = new ArrayList<RpcReplySpecificListener>(pending.values());
			pending.clear();
		}
		for (RpcReplySpecificListener l : waiting) {
			if (l instanceof SyncReply) {
				((SyncReply) l).latch.countDown();
			}
		}
	}

	/**
	 * Waits in sendSyncRpc for one reply.
	 */
	private static class SyncReply implements RpcReplySpecificListener {
		private final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Volatile so the waiting thread sees the reply written by the connection thread.
		 */
		private volatile RpcReply reply;

		public void rpcReplyReceived(RpcReply reply) {
			this.reply = reply;
			latch.countDown();
		}
	}

	/**
	 * The server's hello is missing or unusable.
	 */
	private static class HelloException extends Exception {
		private static final long serialVersionUID = 1L;

		HelloException(String message) {
			super(message);
		}
	}
}
