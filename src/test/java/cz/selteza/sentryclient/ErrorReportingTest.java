/*
 * Checks error reporting as the application sets it up, running under Robolectric against a
 * SentryStandIn server. setUp starts the server on a free port, points the static
 * TurrisSettings.SENTRY_DSN at it and restarts the shared SentryClient; tearDown stops the server
 * and puts the DSN back. Tests wait for events by their message text. The cases cover log lines
 * sent as breadcrumbs, uncaught exceptions, events stored while the server is down, and the
 * logger's limit on kept lines.
 */
package cz.selteza.sentryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getsentry.raven.event.Breadcrumb;
import com.getsentry.raven.event.Event;

import java.io.File;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.testutil.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.sentry.SentryStandIn;

/**
 * Error reporting as TurrisApplication sets it up: log lines as breadcrumbs, uncaught exceptions,
 * events stored while the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

    /**
     * Saved so tearDown can restore the static setting for later tests.
     */
    private final String defaultDsn = TurrisSettings.SENTRY_DSN;
    private SentryStandIn sentry;

    @Before
    public void setUp() throws Exception {
        sentry = SentryStandIn.start(0);
        // The client is set up by the first Application of the class loader, so it is pointed at
        // the stand-in as the application's start does.
        TurrisSettings.SENTRY_DSN = sentry.getDsn();
        // The client is a shared singleton, so it is restarted for each test to reach this test's
        // server.
        SentryClient.getInstance().start(TurrisSettings.SENTRY_DSN);
    }

    @After
    public void tearDown() {
        sentry.stop();
        TurrisSettings.SENTRY_DSN = defaultDsn;
    }

    @Test
    public void logLineTravelsWithEventAsBreadcrumb() throws Exception {
        String line = "line " + UUID.randomUUID();
        // This warning should come back as a breadcrumb with category "Tag" and level "warning".
        TurrisLog.warning("Tag", line);
        SentryClient.getInstance().sendCustomMessage(getClass(), line, Event.Level.INFO);

        // The message of a custom event is the class's string form, then ": ", then the text.
        Map<String, Object> event = waitForEvent(getClass() + ": " + line);
        Map<String, Object> logged = null;
        // Every breadcrumb is scanned; if the line appears more than once, the last match is kept.
        for (Object crumb : (List<?>) cast(event.get("breadcrumbs")).get("values")) {
            if (line.equals(cast(crumb).get("message"))) {
                logged = cast(crumb);
            }
        }
        assertNotNull("no breadcrumb", logged);
        assertEquals("Tag", logged.get("category"));
        assertEquals("warning", logged.get("level"));
    }

    @Test
    public void uncaughtExceptionIsSent() throws Exception {
        String message = "crash " + UUID.randomUUID();
        // The default handler installed for the application is called directly, so nothing
        // actually crashes.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException(message));

        Map<String, Object> event = waitForEvent(message);
        assertEquals("error", event.get("level"));
        // The first entry of the exception interface carries the simple class name.
        Map<String, Object> exception = cast(((List<?>) event.get("sentry.interfaces.Exception")).get(0));
        assertEquals("IllegalStateException", exception.get("type"));
    }

    @Test
    public void eventFailingToSendIsStoredAndSentAtNextStart() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reports");
        // Events that fail to send are stored as files in a "reports" folder under the app's files
        // directory.
        SentryClient.getInstance().setSentryReportManager(new DefaultSentryReportManager(folder.getPath()));
        int port = sentry.getPort();
        // The port is kept so the restarted server has the same DSN.
        sentry.stop();
        String message = "offline " + UUID.randomUUID();
        SentryClient.getInstance().sendException(new IllegalStateException(message));
        // Waits until the failed event shows up as a stored file.
        AppHost.waitFor("the event stored", () -> folder.list() != null && folder.list().length > 0);

        sentry = SentryStandIn.start(port);
        SentryClient.getInstance().start(TurrisSettings.SENTRY_DSN);
        // the file may still be being written: a half-written one is left for the next call
        for (long end = System.currentTimeMillis() + 20000; sentry.waitForEvent(e -> message.equals(e.get("message")), 200) == null; ) {
            assertTrue("no event " + message, System.currentTimeMillis() < end);
            SentryClient.getInstance().getSentryReportManager().sendStoredEvents();
        }
        // Files of sent events are deleted, so the folder ends up empty.
        assertEquals("sent events stay stored", 0, folder.list().length);
    }

    @Test
    public void loggerKeepsLatestLines() {
        SentryLogger logger = new SentryLogger();
        for (int i = 0; i < 150; i++) {
            logger.onDebugLogged("Tag", "line " + i);
        }
        // A null message is accepted and still adds an error-level breadcrumb.
        logger.onErrorLogged("Tag", null);

        List<Breadcrumb> crumbs = logger.getBreadCrumbs();
        assertEquals(100, crumbs.size());
        assertEquals("line 51", crumbs.get(0).getMessage());
        assertEquals(Breadcrumb.Level.DEBUG, crumbs.get(0).getLevel());
        assertEquals(Breadcrumb.Level.ERROR, crumbs.get(99).getLevel());
    }

    private Map<String, Object> waitForEvent(String message) throws InterruptedException {
        // Waits up to 20 seconds for an event with exactly this message.
        Map<String, Object> event = sentry.waitForEvent(e -> message.equals(e.get("message")), 20000);
        assertNotNull("no event " + message, event);
        return event;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object json) {
        return (Map<String, Object>) json;
    }
}
