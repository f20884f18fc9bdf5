/*
 * Stand-in for the router, written for this project: one NETCONF session (RFC 6241) over a TLS
 * connection (RFC 7589), with end-of-message or chunked framing (RFC 6242).
 */
package standin.router;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Runs one session: the hello exchange, then one reply to each rpc until the client closes the
 * session, a reboot drops it or the connection ends.
 */
final class RouterSession implements Runnable {

    static final String BASE_NS = "urn:ietf:params:xml:ns:netconf:base:1.0";
    static final String BASE_1_0 = "urn:ietf:params:netconf:base:1.0";
    static final String BASE_1_1 = "urn:ietf:params:netconf:base:1.1";
    private static final byte[] END_OF_MESSAGE = "]]>]]>".getBytes(StandardCharsets.UTF_8);

    private final RouterStandIn router;
    private final Socket socket;
    private final int sessionId;
    private InputStream in;
    private OutputStream out;
    private boolean chunked;

    RouterSession(RouterStandIn router, Socket socket, int sessionId) {
        this.router = router;
        this.socket = socket;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            StringBuilder hello = new StringBuilder("<hello xmlns=\"" + BASE_NS + "\"><capabilities>");
            hello.append("<capability>").append(BASE_1_0).append("</capability>");
            if (router.isBase11()) {
                hello.append("<capability>").append(BASE_1_1).append("</capability>");
            }
            for (String module : new String[]{"stats", "nethist", "user-notify", "maintain"}) {
                hello.append("<capability>").append(RouterState.ROUTER_URI).append('/').append(module)
                        .append("?module=").append(module).append("</capability>");
            }
            hello.append("</capabilities><session-id>").append(sessionId).append("</session-id></hello>");
            send(hello.toString());

            Element helloElement = RouterState.parse(readEndOfMessage());
            if (!"hello".equals(helloElement.getLocalName()) || !BASE_NS.equals(helloElement.getNamespaceURI())) {
                return;
            }
            boolean clientBase11 = false;
            for (Element capability : RouterState.children(RouterState.child(helloElement, "capabilities"))) {
                clientBase11 |= BASE_1_1.equals(RouterState.text(capability));
            }
            chunked = router.isBase11() && clientBase11;

            while (true) {
                String request = chunked ? readChunked() : readEndOfMessage();
                router.received(request);
                if (!answer(request)) {
                    return;
                }
            }
        } catch (Exception e) {
            // the client left, or the router stopped
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Sends the reply to one rpc.
     *
     * @return false when the session ends after it
     */
    private boolean answer(String request) throws IOException {
        Element rpc;
        try {
            rpc = RouterState.parse(request);
        } catch (Exception e) {
            send(reply("", error("rpc", "malformed-message", "The message is not well-formed XML.")));
            return true;
        }
        if (!"rpc".equals(rpc.getLocalName()) || !BASE_NS.equals(rpc.getNamespaceURI())) {
            send(reply("", error("rpc", "unknown-element", "Expected an rpc element.")));
            return true;
        }
        // the reply carries the rpc's attributes (RFC 6241 section 4.2)
        StringBuilder attributes = new StringBuilder();
        RouterState.writeAttributes(attributes, rpc);
        String head = attributes.toString();
        if (!rpc.hasAttribute("message-id")) {
            send(reply(head, error("rpc", "missing-attribute", "The rpc has no message-id.")));
            return true;
        }
        List<Element> operations = RouterState.children(rpc);
        Element operation = operations.isEmpty() ? null : operations.get(0);
        String name = operation == null ? "" : operation.getLocalName();
        String namespace = operation == null ? "" : String.valueOf(operation.getNamespaceURI());

        if (BASE_NS.equals(namespace) && "get".equals(name)) {
            Element filter = RouterState.child(operation, "filter");
            // A filter with no type attribute yields an empty string here, so it gets a
            // bad-attribute error; RFC 6241's schema instead makes subtree the default filter
            // type.
            if (filter != null && !"subtree".equals(filter.getAttribute("type"))) {
                send(reply(head, error("protocol", "bad-attribute", "Only subtree filters are supported.")));
                return true;
            }
            StringBuilder data = new StringBuilder("<data>");
            try {
                for (Element element : RouterState.filter(router.getState().snapshot(), filter)) {
                    RouterState.write(data, element, BASE_NS);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            send(reply(head, data.append("</data>").toString()));
        } else if (BASE_NS.equals(namespace) && "lock".equals(name)) {
            // Replies ok without checking, taking or recording any lock, and ignores the target
            // element; under RFC 6241, a lock fails with lock-denied while another session holds
            // the lock on that datastore.
            send(reply(head, "<ok/>"));
        } else if (BASE_NS.equals(namespace) && "close-session".equals(name)) {
            send(reply(head, "<ok/>"));
            return false;
        } else if (RouterState.USER_NOTIFY_NS.equals(namespace) && "display".equals(name)) {
            Element messageId = RouterState.child(operation, "message-id");
            if (messageId == null) {
                send(reply(head, error("protocol", "missing-element", "The display rpc needs a message-id.")));
            } else if (!router.getState().markDisplayed(RouterState.text(messageId))) {
                send(reply(head, error("application", "invalid-value",
                        "No message with id " + RouterState.text(messageId) + ".")));
            } else {
                send(reply(head, "<ok/>"));
            }
        } else if (RouterState.MAINTAIN_NS.equals(namespace) && "reboot".equals(name)) {
            send(reply(head, "<ok/>"));
            router.rebooted();
            return false;
        } else {
            send(reply(head, error("protocol", "operation-not-supported",
                    "The operation " + name + " (" + namespace + ") is not supported.")));
        }
        return true;
    }

    private static String reply(String attributes, String content) {
        return "<rpc-reply xmlns=\"" + BASE_NS + "\"" + attributes + ">" + content + "</rpc-reply>";
    }

    private static String error(String type, String tag, String message) {
        return "<rpc-error><error-type>" + type + "</error-type><error-tag>" + tag
                + "</error-tag><error-severity>error</error-severity><error-message xml:lang=\"en\">"
                + RouterState.escape(message) + "</error-message></rpc-error>";
    }

    private void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            if (chunked) {
                out.write(("\n#" + bytes.length + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.write("\n##\n".getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(bytes);
                out.write(END_OF_MESSAGE);
            }
            out.flush();
        }
    }

    private String readEndOfMessage() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] tail = new byte[END_OF_MESSAGE.length];
        while (message.size() < tail.length || !Arrays.equals(tail, END_OF_MESSAGE)) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            message.write(b);
            System.arraycopy(tail, 1, tail, 0, tail.length - 1);
            tail[tail.length - 1] = (byte) b;
        }
        byte[] bytes = message.toByteArray();
        return new String(bytes, 0, bytes.length - END_OF_MESSAGE.length, StandardCharsets.UTF_8);
    }

    /**
     * Reads chunks ("\n#size\n" and that many bytes) up to the end-of-chunks mark "\n##\n".
     */
    private String readChunked() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            if (in.read() != '\n' || in.read() != '#') {
                throw new IOException("Bad chunk header");
            }
            StringBuilder header = new StringBuilder();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0 || header.length() > 10) {
                    throw new IOException("Bad chunk header");
                }
                header.append((char) b);
            }
            if (header.toString().equals("#")) {
                return message.toString(StandardCharsets.UTF_8.name());
            }
            long size = Long.parseLong(header.toString());
            if (size < 1) {
                throw new IOException("Bad chunk size");
            }
            for (long i = 0; i < size; i++) {
                if ((b = in.read()) < 0) {
                    throw new EOFException();
                }
                message.write(b);
            }
        }
    }
}
