/*
 * Test helpers that do for the app what Android would do around it under Robolectric. startRouter
 * launches a RouterStandIn and writes its port into the static TurrisSettings.NETCONF_PORT, so it
 * must run before anything opens a connection. registerRouter then builds a profile with
 * RouterProfile.createNewRegisteredRouter from the fields of the router's JSON token and makes it
 * active. startDataRefreshService registers the service's binder with the shadow application, so
 * later bindService calls from activities receive it. isConnected reads the sticky connection
 * event the service posts on the application's event bus, and waitFor drives the main looper until
 * such a state appears.
 */
package cz.selteza.turris.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cz.selteza.netconf.messages.DOMUtils;
import cz.selteza.turris.TurrisApplication;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.database.RouterProfile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Element;

import standin.router.RouterStandIn;

/**
 * Does the Android host's part for the app's tests under Robolectric: the stand-in router, a
 * registered router profile and the connection service that activities bind.
 */
public final class AppHost {

    private static final long WAIT_TIMEOUT_MS = 20000;

    private AppHost() {
    }

    public static TurrisApplication application() {
        return (TurrisApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * @return the root element of the XML text, parsed as the app parses replies
     */
    public static Element parse(String xml) throws Exception {
        // The text is turned into UTF-8 bytes because DOMUtils.newDocument takes an InputStream;
        // only the outermost element of the parsed document is returned.
        return DOMUtils.newDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Starts the stand-in router on a free port of this machine and points the app at it.
     */
    public static RouterStandIn startRouter() {
        // Port 0 is asked for and getPort reports the port in use. That port is copied into a
        // static setting, so tests that run later keep seeing it until it is set again.
        RouterStandIn router = RouterStandIn.start(0);
        TurrisSettings.NETCONF_PORT = router.getPort();
        return router;
    }

    /**
     * Registers the router from its token, as the scanner does, and makes it active.
     */
    public static RouterProfile registerRouter(RouterStandIn router) {
        try {
            // The token is a JSON object whose cert, key and ca fields hold Base64 text, decoded
            // here to raw bytes. Its hostname serves both as the host and as the base from which a
            // free profile name is derived.
            JSONObject token = new JSONObject(router.getToken());
            Base64.Decoder decoder = Base64.getDecoder();
            RouterProfile profile = RouterProfile.createNewRegisteredRouter(
                    RouterProfile.getFreeRouterName(token.getString("hostname")), token.getString("hostname"),
                    token.getString("board"), decoder.decode(token.getString("cert")),
                    decoder.decode(token.getString("key")), decoder.decode(token.getString("ca")));
            profile.setAsActive(application(), false);
            return profile;
        } catch (Exception e) {
            // Any failure, such as a missing token field, bad Base64 or an exception while
            // creating the profile, becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true once the connection service has said that it is connected
     */
    public static boolean isConnected() {
        // A sticky event is kept by the bus after posting, so it can be read later; null means the
        // service has not posted one yet.
        DataRefreshService.NetconfServiceConnectionEvent event = application().getEventBus()
                .getStickyEvent(DataRefreshService.NetconfServiceConnectionEvent.class);
        return event != null && event.isConnected();
    }

    /**
     * Android's part of bindService(BIND_AUTO_CREATE): creates and binds the connection service and
     * hands its binder to the activities that bind it.
     */
    public static ServiceController<DataRefreshService> startDataRefreshService() {
        Intent intent = new Intent(application(), DataRefreshService.class);
        // create() runs the service's onCreate. onBind is then called directly, and its binder is
        // registered under the service's ComponentName, so every later bindService from an
        // activity gets this same binder through the shadow application.
        ServiceController<DataRefreshService> controller = Robolectric.buildService(DataRefreshService.class, intent).create();
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(application(), DataRefreshService.class), controller.get().onBind(intent));
        return controller;
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while (true) {
            // Runs the tasks queued on the main looper before each check, so callbacks and events
            // delivered there can change the condition; rounds are 50 ms apart.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // This is checked after the condition, so a condition met on the last round still
            // passes. JUnit's fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception instead of being
                // swallowed.
                throw new IllegalStateException(e);
            }
        }
    }
}
