/*
 * Runs the NETCONF client against RouterStandIn routers over TLS. Each test starts routers and
 * opens NetconfTlsCatchers; all of them are kept in lists so tearDown releases them even after a
 * failed assertion. The catcher connects on its own thread and reports only through its listener,
 * which pushes a Session, a NetconfTransportError or CLOSED into one queue. Tests read that queue
 * in order with a timeout. The cases cover filtered get, lock capability checks, close-session,
 * request encoding, rpc-error replies, framing per base version, connection failures and yuma date
 * parsing.
 */
package cz.selteza.netconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.selteza.netconf.frame.Anyxml;
import cz.selteza.netconf.frame.Leaf;
import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.frame.RpcReply;
import cz.selteza.netconf.messages.DOMUtils;
import cz.selteza.netconf.transport.Capability;
import cz.selteza.netconf.transport.NetconfCatcher;
import cz.selteza.netconf.transport.NetconfTransportError;
import cz.selteza.netconf.transport.NetconfTransportError.TransportFailCause;
import cz.selteza.netconf.transport.Session;
import cz.selteza.netconf.transport.ssl.NetconfTlsCatcher;
import cz.selteza.netconf.yuma.YANGCapability;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.router.RouterStandIn;

/**
 * The NETCONF client against the stand-in router, over TLS with the client certificate.
 */
public class NetconfClientTest {

	/**
	 * Module namespaces are built by appending a path to this base, such as "/stats" and
	 * "/user-notify".
	 */
	private static final String ROUTER_URI = "http://www.selteza.cz/ns/router";
	/**
	 * Compared with assertEquals, so any equal string from the queue matches.
	 */
	private static final String CLOSED = "closed";

	private final List<RouterStandIn> routers = new ArrayList<RouterStandIn>();
	private final List<NetconfCatcher> catchers = new ArrayList<NetconfCatcher>();
	/** What the catcher's listener got: a Session, a NetconfTransportError or CLOSED. */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	@After
	public void tearDown() {
		// Catchers are disconnected before their routers are stopped.
		for (NetconfCatcher c : catchers) {
			c.disconnect();
		}
		for (RouterStandIn r : routers) {
			r.stop();
		}
	}

	private RouterStandIn startRouter(boolean base11) {
		// The router's real port is read back later with getPort; base11 sets whether the router
		// announces base 1.1, which the framing test checks against chunked framing.
		RouterStandIn router = RouterStandIn.start(0, base11);
		routers.add(router);
		return router;
	}

	private NetconfCatcher open(RouterStandIn router, int port, X509Certificate serverCertificate) {
		// The server certificate is a separate argument so a test can pass one that does not match
		// the server.
		NetconfTlsCatcher catcher = new NetconfTlsCatcher("test", "localhost", port, serverCertificate,
				router.getClientCertificate(), router.getClientKey());
		catchers.add(catcher);
		catcher.setConnectionListener(new NetconfCatcher.ConnectionListener() {
			public void sessionReady(NetconfCatcher c, Session session) {
				events.add(session);
			}

			public void transportError(NetconfCatcher c, NetconfTransportError error) {
				events.add(error);
			}

			public void connectionClosed(NetconfCatcher c) {
				events.add(CLOSED);
			}
		});
		// The connection runs on its own thread, and its outcome is known only through the
		// listener, hence the queue.
		new Thread(catcher.getRunnableConnection(1)).start();
		return catcher;
	}

	private Object nextEvent() throws InterruptedException {
		// With a 20-second limit, a missing event fails the test with a message instead of hanging
		// it.
		Object event = events.poll(20, TimeUnit.SECONDS);
		assertTrue("no connection event", event != null);
		return event;
	}

	private Session connect(RouterStandIn router) throws Exception {
		open(router, router.getPort(), router.getServerCertificate());
		Object event = nextEvent();
		// The message names the event that came instead, such as a transport error.
		assertTrue("session expected: " + event, event instanceof Session);
		return (Session) event;
	}

	private void assertTransportError(TransportFailCause cause) throws InterruptedException {
		Object event = nextEvent();
		assertTrue("transport error expected: " + event, event instanceof NetconfTransportError);
		assertEquals(cause, ((NetconfTransportError) event).getFailCause());
	}

	/**
	 * Text and whitespace nodes are skipped, so an index counts element children only.
	 */
	private static List<Element> children(Node parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Rpc display(String messageId) {
		Capability userNotify = new Capability(ROUTER_URI + "/user-notify", ROUTER_URI + "/user-notify", "nc");
		Rpc rpc = new Rpc(userNotify, "display");
		// linkLeaf returns the linked leaf, and assignLeaf then gives it the message id.
		Leaf leaf = rpc.getInput().linkLeaf(Rpc.createLeaf(userNotify, "message-id"));
		rpc.getInput().assignLeaf(leaf, messageId);
		return rpc;
	}

	@Test
	public void getWithConfigFilterReturnsOnlyFilteredData() throws Exception {
		Session session = connect(startRouter(true));
		YANGCapability stats = new YANGCapability(ROUTER_URI + "/stats", ROUTER_URI + "/stats", "nc", "stats");
		// The stats capability must be in the server's announced capabilities.
		assertTrue(stats.isPresentOnServer(session));
		// The path "stats  meminfo " with a double and a trailing blank still selects meminfo, as
		// the assertions below expect.
		Get get = new Get(session, new Config(new Anyxml(stats, "filter"), stats, "stats hostname", "stats  meminfo "));

		// The raw reply from catcher 0 is wrapped by the inner GetReply class to reach its data
		// document.
		Element data = get.new GetReply(get.executeSync(catchers.get(0))).getData().getDocumentElement();

		assertEquals("data", data.getLocalName());
		List<Element> modules = children(data);
		// Only the one filtered module, stats, comes back, and within it only the two selected
		// leaves.
		assertEquals(1, modules.size());
		assertEquals("stats", modules.get(0).getNodeName());
		List<Element> selected = children(modules.get(0));
		assertEquals(2, selected.size());
		assertEquals("hostname", selected.get(0).getLocalName());
		assertEquals("standin-router", selected.get(0).getTextContent());
		assertEquals("meminfo", selected.get(1).getLocalName());
		// a whole subtree wins over a narrower one in the same filter
		Node widest = new Config(new Anyxml(stats, "filter"), stats, "stats meminfo", "stats").createAnyxmlValue()
				.getDocumentElement().getFirstChild();
		// "stats" selects the whole module, so the narrower "stats meminfo" adds nothing and the
		// filter's stats element has no children.
		assertEquals("stats", widest.getLocalName());
		assertFalse(widest.hasChildNodes());
		try {
			// "1bad" starts with a digit, so it is not an XML name; createAnyxmlValue throws
			// ConfigException.
			new Config(new Anyxml(stats, "filter"), stats, "stats 1bad").createAnyxmlValue();
			fail("a name that is not an XML name is refused");
		} catch (ConfigException e) {
			// expected
		}
	}

	@Test
	public void lockChecksCapabilitiesBeforeSending() throws Exception {
		RouterStandIn router = startRouter(false);
		Session session = connect(router);

		// This router runs base 1.0 and supports locking the running datastore.
		assertTrue(new Lock(session, Datastore.running).executeSync(catchers.get(0)).isOk());
		int sent = router.getReceivedRequests().size();
		// For datastores the server did not announce, the Lock constructor throws
		// CapabilityException naming the datastore; the unchanged request count below shows
		// nothing was sent.
		for (Datastore target : new Datastore[] { Datastore.candidate, Datastore.startup }) {
			try {
				new Lock(session, target);
				fail(target.getName() + " is not announced by the server");
			} catch (CapabilityException e) {
				assertTrue(e.getMessage().contains(target.getName()));
			}
		}
		assertEquals(sent, router.getReceivedRequests().size());
	}

	@Test
	public void closeSessionEndsSession() throws Exception {
		Session session = connect(startRouter(true));

		// An ok reply comes first, then the listener reports CLOSED, and after that a synchronous
		// send fails with IOException.
		assertTrue(new CloseSession(session).executeSync(catchers.get(0)).isOk());

		assertEquals(CLOSED, nextEvent());
		assertFalse(session.isActive());
		try {
			catchers.get(0).sendSyncRpc(display("1"));
			fail("no requests after close-session");
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void rpcWithInputLeafReachesServer() throws Exception {
		RouterStandIn router = startRouter(true);
		Session session = connect(router);
		// addMessage returns the id that the display operation must name for isDisplayed to become
		// true.
		String id = router.addMessage("news", "Hello");

		assertTrue(catchers.get(0).sendSyncRpc(display(id)).isOk());

		assertTrue(router.isDisplayed(id));
		List<String> requests = router.getReceivedRequests();
		// The last request the router received is parsed, to check the namespaces as they went
		// over the wire.
		Element rpc = DOMUtils.newDocument(new ByteArrayInputStream(requests.get(requests.size() - 1).getBytes("UTF-8")))
				.getDocumentElement();
		// The rpc element is in the base namespace, while the operation and its leaf are in the
		// module's namespace.
		assertEquals(Session.BASE_NAMESPACE, rpc.getNamespaceURI());
		assertEquals("rpc", rpc.getLocalName());
		Element operation = children(rpc).get(0);
		assertEquals(ROUTER_URI + "/user-notify", operation.getNamespaceURI());
		assertEquals("display", operation.getLocalName());
		Element leaf = children(operation).get(0);
		assertEquals(ROUTER_URI + "/user-notify", leaf.getNamespaceURI());
		assertEquals("message-id", leaf.getLocalName());
		assertEquals(id, leaf.getTextContent());
		assertTrue(session.isActive());
	}

	@Test
	public void rpcErrorComesBackAsError() throws Exception {
		connect(startRouter(true));
		NetconfCatcher handler = catchers.get(0);
		try {
			// sendSyncRpc turns an rpc-error reply into an IOException that carries the server's
			// error text.
			handler.sendSyncRpc(display("999"));
			fail("rpc-error expected");
		} catch (IOException e) {
			assertEquals("No message with id 999.", e.getMessage());
		}

		BlockingQueue<RpcReply> replies = new LinkedBlockingQueue<RpcReply>();
		// sendRpc returns the message id right away; ids increase, and each queued reply is
		// matched to its request by that id.
		int first = handler.sendRpc(display("998"), replies::add);
		int second = handler.sendRpc(new Rpc(Session.BASE_1_0, "unknown-operation"), replies::add);
		assertTrue(second > first);
		RpcReply reply = replies.poll(20, TimeUnit.SECONDS);
		assertEquals(Integer.toString(first), reply.getMessageId());
		assertTrue(reply.isError());
		assertEquals("No message with id 998.", reply.getErrorMessage());
		reply = replies.poll(20, TimeUnit.SECONDS);
		assertEquals(Integer.toString(second), reply.getMessageId());
		assertTrue(reply.getErrorMessage().contains("unknown-operation"));
	}

	@Test
	public void framingFollowsServerBaseVersion() throws Exception {
		// a long reply with multi-byte characters comes back whole in either framing
		String body = "\u20ac".repeat(12000);
		// 12000 euro signs take 3 bytes each in UTF-8, so the reply carries 36000 bytes for 12000
		// characters.
		for (boolean base11 : new boolean[] { true, false }) {
			RouterStandIn router = startRouter(base11);
			router.addMessage("news", body);
			Session session = connect(router);
			// Chunked framing is used exactly when the router announces base 1.1.
			assertEquals(base11, session.isChunkedFramingSupported());
			assertEquals(base11, Session.BASE_1_1.isPresentOnServer(session));
			// the request and its reply only get through when both sides frame alike
			Get get = new Get(session);
			// Each pass opens one more catcher, so the newest one is the last in the list.
			Element data = get.new GetReply(get.executeSync(catchers.get(catchers.size() - 1))).getData().getDocumentElement();
			assertTrue(children(data).size() > 0);
			assertTrue(data.getTextContent().contains(body));
		}
	}

	@Test
	public void connectionFailuresAreReported() throws Exception {
		// refused
		RouterStandIn stopped = startRouter(true);
		// The port is taken before stop, so the connection goes to a closed port and fails as
		// CONNECTION_TROUBLES.
		int port = stopped.getPort();
		stopped.stop();
		open(stopped, port, stopped.getServerCertificate());
		assertTransportError(TransportFailCause.CAUSE_CONNECTION_TROUBLES);

		// a server whose certificate is not the one given
		RouterStandIn router = startRouter(true);
		// A third router's certificate is given, so the check against the server fails as
		// CONNECTION_TROUBLES and is followed by CLOSED.
		open(router, router.getPort(), startRouter(true).getServerCertificate());
		assertTransportError(TransportFailCause.CAUSE_CONNECTION_TROUBLES);
		assertEquals(CLOSED, nextEvent());

		// lost
		Session session = connect(router);
		// Stopping the router after the session is ready is reported as CONNECTION_LOST, then
		// CLOSED, and the session becomes inactive.
		router.stop();
		assertTransportError(TransportFailCause.CAUSE_CONNECTION_LOST);
		assertEquals(CLOSED, nextEvent());
		assertFalse(session.isActive());
	}

	@Test
	public void yumaDateFormat() {
		// Only yyyy-MM-dd is accepted; null gives a null value, while a one-digit month, a
		// two-digit year, slashes or a time suffix throw IllegalArgumentException.
		java.util.Date value = new cz.selteza.netconf.yuma.Date("2016-03-01").getValue();
		assertEquals("2016-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(value));
		assertNull(new cz.selteza.netconf.yuma.Date(null).getValue());
		for (String bad : new String[] { "2016-3-01", "16-03-01", "2016/03/01", "2016-03-01T00:00" }) {
			try {
				new cz.selteza.netconf.yuma.Date(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
