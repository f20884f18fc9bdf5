/*
 * Stand-in for the Sentry server, written for this project: a small HTTP server on localhost that
 * accepts the events Raven posts to /api/<project>/store/, answers as the server does (200 with the
 * event id) and keeps every event it gets, parsed, for tests.
 */
package standin.sentry;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

/**
 * A Sentry server on this machine. Its DSN is {@link #getDsn()}; the public key is "public" and
 * the project is 1. Events are kept as parsed JSON: maps, lists, strings, numbers and booleans,
 * e.g. {@code event.get("message")} or the breadcrumbs under
 * {@code ((Map) event.get("breadcrumbs")).get("values")}.
 */
public class SentryStandIn {

    /** Port of the DSN the application uses by default. */
    public static final int DEFAULT_PORT = 9000;
    private static final String PUBLIC_KEY = "public";
    private static final String PROJECT = "1";
    private static final Pattern STORE_PATH = Pattern.compile("/api/" + PROJECT + "/store/?");
    /**
     * Only the public key in the X-Sentry-Auth header is checked, so a request that gives its key
     * only as sentry_key query parameters is answered 403 here, unlike Sentry, which also reads
     * the key from the query string.
     */
    private static final Pattern AUTH = Pattern.compile("Sentry (.*[ ,])?sentry_key=" + PUBLIC_KEY + "(,.*)?");
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final HttpServer server;
    private final List<Map<String, Object>> events = new ArrayList<>();
    /** Where each received event is told, or null. */
    private volatile PrintStream log;

    private SentryStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server.
     *
     * @param port the port to listen on, bound to localhost only; 0 takes a free port
     * @return the running server
     */
    public static SentryStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        SentryStandIn standIn = new SentryStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The DSN Raven needs to send events here. */
    public String getDsn() {
        return "http://" + PUBLIC_KEY + ":secret@localhost:" + getPort() + "/" + PROJECT;
    }

    /**
     * Waits until an event matching the condition has arrived.
     *
     * @return the first such event, or null if none came within the timeout
     */
    public Map<String, Object> waitForEvent(Predicate<Map<String, Object>> condition, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (Map<String, Object> event : events) {
                    if (condition.test(event)) {
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("X-Sentry-Auth");
            if (!"POST".equals(exchange.getRequestMethod())
                    || !STORE_PATH.matcher(exchange.getRequestURI().getPath()).matches()) {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            } else if (auth == null || !AUTH.matcher(auth).matches()) {
                exchange.getResponseHeaders().add("X-Sentry-Error", "Invalid api key");
                reply(exchange, 403, "{\"error\":\"Invalid api key\"}");
            } else {
                Map<String, Object> event;
                try {
                    event = readEvent(exchange);
                } catch (IOException | RuntimeException e) {
                    reply(exchange, 400, "{\"error\":\"bad event\"}");
                    return;
                }
                Object id = event.get("event_id");
                // Answered before it is kept, so a test that saw it may stop the server at once.
                reply(exchange, 200, "{\"id\":\"" + id + "\"}");
                synchronized (events) {
                    events.add(event);
                    events.notifyAll();
                }
                PrintStream out = log;
                if (out != null) {
                    out.println("event " + id + " [" + event.get("level") + "] " + event.get("message"));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Reads the body as Raven sends it: JSON, deflated and base64-encoded when compression is on
     * (the default).
     */
    private static Map<String, Object> readEvent(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(body);
        // Whether the body is compressed is judged only by its first byte, and only the deflated,
        // base64-encoded form is undone; the Content-Encoding header is ignored, unlike Sentry,
        // which uses it to accept bodies such as gzip-compressed ones.
        if (body.length > 0 && body[0] != '{') {
            in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body)));
        }
        try (JsonParser parser = JSON_FACTORY.createParser(in)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("The event is not a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) readValue(parser);
            return event;
        }
    }

    /** Reads the value at the parser's current token into maps, lists and plain values. */
    private static Object readValue(JsonParser parser) throws IOException {
        switch (parser.getCurrentToken()) {
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    map.put(name, readValue(parser));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    list.add(readValue(parser));
                }
                return list;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return parser.getNumberValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("Unexpected JSON token " + parser.getCurrentToken());
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server until the process ends and prints each event it gets.
     *
     * @param args the port, 9000 when not given
     */
    public static void main(String[] args) throws IOException {
        SentryStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        standIn.log = System.out;
        System.out.println("Sentry stand-in listening, DSN " + standIn.getDsn());
    }
}
