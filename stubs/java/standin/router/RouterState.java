/*
 * Stand-in for the router, written for this project: the router's state (read from
 * standin/router/router.xml, plus the live values computed at each request), RFC 6241 section 6
 * subtree filtering, and the XML writing of the replies.
 */
package standin.router;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The router's state. All access is synchronized on this object, since sessions run in their own
 * threads and DOM is not thread-safe.
 */
final class RouterState {

    static final String ROUTER_URI = "http://www.selteza.cz/ns/router";
    static final String NETHIST_NS = ROUTER_URI + "/nethist";
    static final String USER_NOTIFY_NS = ROUTER_URI + "/user-notify";
    static final String MAINTAIN_NS = ROUTER_URI + "/maintain";

    /**
     * Seconds between two nethist snapshots.
     */
    private static final long SNAPSHOT_PERIOD = 5;
    /**
     * Snapshots already present at start (the router ran before), and the most ever kept.
     */
    private static final int SNAPSHOTS_AT_START = 12;
    private static final int SNAPSHOTS_KEPT = 60;

    private final Document template;
    private final Element stats;
    private final Element messages;
    /**
     * Start of the stand-in in seconds since the epoch, and the uptime it reports then.
     */
    private final double startTime;
    private final double startUptime;
    private int lastMessageId;

    RouterState() {
        try (InputStream in = RouterState.class.getResourceAsStream("/standin/router/router.xml")) {
            template = newBuilder().parse(in);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the router's data file", e);
        }
        stats = child(template.getDocumentElement(), "stats");
        messages = child(template.getDocumentElement(), "messages");
        startTime = System.currentTimeMillis() / 1000.0;
        startUptime = Double.parseDouble(text(child(stats, "uptime")));
        for (Element message : children(messages)) {
            lastMessageId = Math.max(lastMessageId, Integer.parseInt(text(child(message, "id"))));
        }
    }

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    static Element parse(String xml) throws Exception {
        return newBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    synchronized String getBoardName() {
        return text(child(stats, "board-name"));
    }

    synchronized String addMessage(String severity, String body) {
        String id = String.valueOf(++lastMessageId);
        Element message = template.createElementNS(USER_NOTIFY_NS, "message");
        leaf(message, "id", id);
        leaf(message, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        leaf(message, "severity", severity);
        leaf(message, "body", body);
        messages.appendChild(message);
        return id;
    }

    synchronized boolean isDisplayed(String id) {
        Element message = findMessage(id);
        return message != null && child(message, "displayed") != null;
    }

    /**
     * @return false when no message has that id
     */
    synchronized boolean markDisplayed(String id) {
        Element message = findMessage(id);
        if (message == null) {
            return false;
        }
        if (child(message, "displayed") == null) {
            leaf(message, "displayed", "true");
        }
        return true;
    }

    private Element findMessage(String id) {
        for (Element message : children(messages)) {
            if (text(child(message, "id")).equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * @return a new document whose element {@code data} holds every module's top element as of now
     */
    synchronized Element snapshot() throws Exception {
        Document doc = newBuilder().newDocument();
        Element data = doc.createElement("data");
        doc.appendChild(data);
        double now = System.currentTimeMillis() / 1000.0;

        Element liveStats = (Element) data.appendChild(doc.importNode(stats, true));
        child(liveStats, "uptime").setTextContent(format("%.2f", startUptime + now - startTime));
        leaf(liveStats, "local-time", String.valueOf((long) now));
        Element load = leaf(liveStats, "load-average", null);
        leaf(load, "avg-1", format("%.2f", cpuLoad(now) * 2));
        leaf(load, "avg-5", format("%.2f", 0.5 + 0.2 * Math.sin(now / 300)));
        leaf(load, "avg-15", format("%.2f", 0.45 + 0.1 * Math.sin(now / 900)));
        Element meminfo = child(liveStats, "meminfo");
        long total = Long.parseLong(text(child(meminfo, "MemTotal")));
        leaf(meminfo, "MemFree", String.valueOf(memFree(total, now)));
        leaf(meminfo, "Buffers", String.valueOf(buffers(total, now)));
        leaf(meminfo, "Cached", String.valueOf(cached(total, now)));

        data.appendChild(nethist(doc, now, total));
        data.appendChild(doc.importNode(messages, true));
        return data;
    }

    /**
     * Snapshots every SNAPSHOT_PERIOD seconds, from SNAPSHOTS_AT_START periods before the start up
     * to now, the last SNAPSHOTS_KEPT of them.
     */
    private Element nethist(Document doc, double now, long total) {
        Element nethist = doc.createElementNS(NETHIST_NS, "nethist");
        Element snapshots = leaf(nethist, "snapshots", null);
        long first = ((long) startTime / SNAPSHOT_PERIOD - SNAPSHOTS_AT_START + 1) * SNAPSHOT_PERIOD;
        long last = (long) now / SNAPSHOT_PERIOD * SNAPSHOT_PERIOD;
        first = Math.max(first, last - (SNAPSHOTS_KEPT - 1) * SNAPSHOT_PERIOD);
        double boot = startTime - startUptime;
        List<Element> interfaces = children(child(stats, "interfaces"));
        for (long time = first; time <= last; time += SNAPSHOT_PERIOD) {
            Element snapshot = leaf(snapshots, "snapshot", null);
            leaf(snapshot, "time", String.valueOf(time));
            leaf(leaf(snapshot, "cpu", null), "load", format("%.2f", cpuLoad(time)));
            Element memory = leaf(snapshot, "memory", null);
            leaf(memory, "memtotal", String.valueOf(total));
            leaf(memory, "memfree", String.valueOf(memFree(total, time)));
            leaf(memory, "buffers", String.valueOf(buffers(total, time)));
            leaf(memory, "cached", String.valueOf(cached(total, time)));
            Element temperature = leaf(snapshot, "temperature", null);
            leaf(temperature, "board", String.valueOf(Math.round(41 + 3 * Math.sin(time / 600.0))));
            leaf(temperature, "cpu", String.valueOf(Math.round(57 + 8 * cpuLoad(time))));
            Element network = leaf(snapshot, "network", null);
            for (int i = 0; i < interfaces.size(); i++) {
                Element iface = interfaces.get(i);
                // bytes per second; counters since boot grow by rate * (1 + sin / 2), never falling
                double rate = child(iface, "up") == null ? 0 : 20000.0 * (i + 1);
                double up = time - boot;
                Element item = leaf(network, "interface", null);
                leaf(item, "name", text(child(iface, "name")));
                leaf(item, "rx", String.valueOf((long) (rate * (up + 15 * Math.sin(up / 30)))));
                leaf(item, "tx", String.valueOf((long) (rate / 4 * (up + 25 * Math.sin(up / 50)))));
            }
        }
        return nethist;
    }

    private static double cpuLoad(double time) {
        return 0.25 + 0.2 * Math.sin(time / 47) + 0.05 * Math.sin(time / 7);
    }

    private static long memFree(long total, double time) {
        return (long) (total * (0.45 + 0.1 * Math.sin(time / 90)));
    }

    private static long buffers(long total, double time) {
        return (long) (total * (0.03 + 0.005 * Math.sin(time / 200)));
    }

    private static long cached(long total, double time) {
        return (long) (total * (0.2 + 0.05 * Math.sin(time / 300)));
    }

    /**
     * Applies a subtree filter (RFC 6241 section 6) to the top elements in {@code data}.
     *
     * @param filter the {@code filter} element, or null to select everything
     * @return the selected top elements
     */
    static List<Element> filter(Element data, Element filter) {
        List<Element> selected = new ArrayList<>();
        for (Element top : children(data)) {
            if (filter == null) {
                selected.add(top);
                continue;
            }
            for (Element node : children(filter)) {
                Element result = matches(node, top) ? select(node, top) : null;
                if (result != null) {
                    selected.add(result);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * @return what filter node {@code node} selects of {@code data} (an element of the same
     * name), or null if it selects nothing
     */
    private static Element select(Element node, Element data) {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                    && !attribute.getValue().equals(data.getAttributeNS(attribute.getNamespaceURI(), attribute.getLocalName()))) {
                return null;
            }
        }
        List<Element> nodes = children(node);
        if (nodes.isEmpty()) {
            // a selection node takes the whole subtree; a content match node at the top compares
            return text(node).isEmpty() || text(node).equals(text(data)) ? data : null;
        }
        // every content match node must find a sibling with its text
        boolean onlyContentMatches = true;
        boolean anyContentMatch = false;
        for (Element contentMatch : nodes) {
            if (!isContentMatch(contentMatch)) {
                onlyContentMatches = false;
            } else if (!hasContent(data, contentMatch)) {
                return null;
            } else {
                anyContentMatch = true;
            }
        }
        if (onlyContentMatches) {
            return data;
        }
        Element result = (Element) data.cloneNode(false);
        boolean selected = false;
        for (Element dataChild : children(data)) {
            for (Element filterChild : nodes) {
                if (!matches(filterChild, dataChild)) {
                    continue;
                }
                Element part = isContentMatch(filterChild)
                        ? (text(filterChild).equals(text(dataChild)) ? dataChild : null)
                        : select(filterChild, dataChild);
                if (part != null) {
                    result.appendChild(part.cloneNode(true));
                    selected |= !isContentMatch(filterChild);
                    break;
                }
            }
        }
        // a containment node that selects nothing below it is left out, unless content matched
        return selected || anyContentMatch ? result : null;
    }

    private static boolean hasContent(Element data, Element contentMatch) {
        for (Element dataChild : children(data)) {
            if (matches(contentMatch, dataChild) && text(contentMatch).equals(text(dataChild))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isContentMatch(Element node) {
        return children(node).isEmpty() && !text(node).isEmpty();
    }

    /**
     * A filter node without a namespace matches any namespace (RFC 6241 section 6.2.1).
     */
    private static boolean matches(Element node, Element data) {
        return node.getLocalName().equals(data.getLocalName())
                && (node.getNamespaceURI() == null || node.getNamespaceURI().equals(data.getNamespaceURI()));
    }

    /**
     * Writes the element's attributes, each after a space, leaving out namespace declarations.
     */
    static void writeAttributes(StringBuilder out, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                out.append(' ').append(attribute.getName()).append("=\"").append(escape(attribute.getValue())).append('"');
            }
        }
    }

    /**
     * Writes an element unprefixed, declaring its namespace as the default one where it differs
     * from the parent's.
     */
    static void write(StringBuilder out, Element element, String parentNamespace) {
        String namespace = element.getNamespaceURI();
        out.append('<').append(element.getLocalName());
        if (namespace != null && !namespace.equals(parentNamespace)) {
            out.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        writeAttributes(out, element);
        List<Element> elements = children(element);
        String text = element.getTextContent();
        if (elements.isEmpty() && text.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (elements.isEmpty()) {
            out.append(escape(text));
        }
        for (Element child : elements) {
            write(out, child, namespace);
        }
        out.append("</").append(element.getLocalName()).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static List<Element> children(Node parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    /**
     * @return the first child element with that local name, or null
     */
    static Element child(Node parent, String localName) {
        for (Element element : children(parent)) {
            if (localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }

    /**
     * Appends a child element in the parent's namespace.
     */
    private static Element leaf(Element parent, String localName, String text) {
        Element leaf = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), localName);
        if (text != null) {
            leaf.setTextContent(text);
        }
        parent.appendChild(leaf);
        return leaf;
    }

    private static String format(String format, double value) {
        return String.format(Locale.ROOT, format, value);
    }
}
