package cz.selteza.sentryclient;

import com.getsentry.raven.DefaultRavenFactory;
import com.getsentry.raven.Raven;
import com.getsentry.raven.connection.Connection;
import com.getsentry.raven.connection.EventSendFailureCallback;
import com.getsentry.raven.dsn.Dsn;
import com.getsentry.raven.dsn.InvalidDsnException;
import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.interfaces.ExceptionInterface;

/**
 * This class allow you send exaptions and message events to sentry server.
 */
public class SentryClient {

    // Singlenton instance
    private static SentryClient instance;

    private static final String NOT_INITIALIZED_MESSAGE = "SentryClient is not initialized. "
            + "Did you forget to call SentryClient.initialize() method?";
    private static final String NOT_RUNNING_MESSAGE = "SentryClient is not running. "
            + "Did you forget to call SentryClient.start() method?";

    /**
     * The factory is shared and keeps the last callback in a field, so each call to start sets it
     * again.
     */
    private static final RavenFactoryEnhanced RAVEN_FACTORY_ENHANCED = new RavenFactoryEnhanced();

    private Raven raven;
    private SentryReportManager sentryReportManager;

    private SentryLogger sentryLogger;
    private SentryHelper sentryHelper;
    private String applicationVersion;

    // Listener for sending not handled exceptions
    private final Thread.UncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // Printed first so the exception is still visible when no connection is open.
            exception.printStackTrace();
            // Checked because sendException throws when start has not been called.
            if (instance != null && instance.raven != null) {
                sendException(exception);
            }
        }
    };

    // Listener for storing not sent events
    private final EventSendFailureCallback EVENT_SEND_FAILURE_CALLBACK = new EventSendFailureCallback() {
        @Override
        public void onFailure(Event event, Exception e) {
            // Uses whichever manager is set at the time of failure, so the manager may be set
            // before or after start. With no manager, failed events are dropped.
            if (sentryReportManager != null) {
                sentryReportManager.getEventSendFailureCallback().onFailure(event, e);
            }
        }
    };

    /**
     * True once the helper is registered with Raven, so it is added only once although every event
     * goes through prepareAndSendEvent.
     */
    private boolean sentryHelperActive = false;

    private SentryClient() {
    }

    /**
     * Initializes instance of singleton object.
     * 
     * @return True if initialization was successful. False, if client is already initialized.
     */
    public static boolean initialize() {
        // Only the first call creates the instance. Later calls return false and keep the existing
        // settings.
        if (instance == null) {
            instance = new SentryClient();
            return true;
        }
        return false;
    }

    /**
     * Returns instance of singleton object.
     * 
     * @return Instance of singleton object.
     * @throws RuntimeException Throws exception if client is not initialized.
     */
    public static SentryClient getInstance() {
        if (instance == null) {
            throw new RuntimeException(NOT_INITIALIZED_MESSAGE);
        }
        return instance;
    }

    /**
     * Sets sentry report manager. Reference to sentry cent is automaticly assigned to manager.
     * 
     * @param sentryReportManager
     */
    public void setSentryReportManager(SentryReportManager sentryReportManager) {
        // Null is ignored, so a manager once set stays in place.
        if (sentryReportManager != null) {
            this.sentryReportManager = sentryReportManager;
            this.sentryReportManager.setSentryClient(SentryClient.instance);
        }
    }

    public SentryReportManager getSentryReportManager() {
        return sentryReportManager;
    }

    public boolean hasSentryReportManager() {
        return sentryReportManager != null;
    }

    /**
     * Sets logger. Set of events will be collected and sent with every message send to server.
     * 
     * @param sentryLogger
     */
    public void setSentryLogger(SentryLogger sentryLogger) {
        // Null is ignored, so a logger once set stays in place.
        if (sentryLogger != null) {
            this.sentryLogger = sentryLogger;
        }
    }

    public SentryLogger getSentryLogger() {
        return sentryLogger;
    }

    public boolean hasSentryLogger() {
        return sentryLogger != null;
    }

    /**
     * Sets sentry helper for modify all output events.
     * 
     * @param sentryHelper
     * @see SentryHelper
     */
    public void setSentryHelper(SentryHelper sentryHelper) {
        // Unlike the other setters, this accepts null. The helper is registered with Raven at the
        // next send, and a helper registered before is taken off.
        if (sentryHelperActive) {
            raven.removeBuilderHelper(this.sentryHelper);
            sentryHelperActive = false;
        }
        this.sentryHelper = sentryHelper;
    }

    public SentryHelper getSentryHelper() {
        return sentryHelper;
    }

    public boolean hasSentryHelper() {
        return sentryHelper != null;
    }

    /**
     * Sets every uncaught exception to be automatically send to server.
     */
    public void setDefaultExceptionHandler() {
        // This is process-wide and replaces any default handler already set.
        Thread.setDefaultUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    }

    /**
     * Sets application version of de application (optional) to distinguish between application versions.
     * 
     * @param applicationVersion
     */
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Opens connection to sentry server. From this point you can send messages and errors to server. If DSN is wrong
     * format, the exception will be thrown.
     * 
     * @param dsn
     * @throws InvalidDsnException
     */
    public void start(String dsn) {
        // Null is rejected here. A malformed string is rejected when the Dsn is parsed.
        if (dsn == null) {
            throw new InvalidDsnException("DSN is null!");
        }
        if (raven != null) {
            raven.closeConnection();
        }
        raven = RAVEN_FACTORY_ENHANCED.ravenInstance(dsn, EVENT_SEND_FAILURE_CALLBACK);
        sentryHelperActive = false;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static boolean isRunning() {
        // Running means initialized and start has created the Raven instance.
        return isInitialized() && instance.raven != null;
    }

    /**
     * Sends message with custom logger class and message level to sentry server.
     * 
     * @param loggerClass
     * @param message
     * @param level
     * @see Event.Level
     */
    public void sendCustomMessage(Class loggerClass, String message, Event.Level level) {
        EventBuilder eventBuilder = new EventBuilder();

        // Class.toString adds a "class " prefix, so MyTask.class with "done" gives the message
        // "class MyTask: done".
        eventBuilder.withMessage(loggerClass + ": " + message);
        eventBuilder.withLevel(level);
        prepareAndSendEvent(eventBuilder);
    }

    /**
     * Sends exception throwable to sentry server.
     * 
     * @param throwable
     * @throws RuntimeException If the connection is not opened.
     */
    public void sendException(Throwable throwable) {
        if (raven == null) {
            throw new RuntimeException(NOT_RUNNING_MESSAGE);
        }
        EventBuilder eventBuilder = new EventBuilder();

        // The stack trace travels in the exception interface. The message may be null for
        // exceptions created without one.
        eventBuilder.withSentryInterface(new ExceptionInterface(throwable));

        // Send exception as event with its stack trace to display in sentry
        eventBuilder.withMessage(throwable.getMessage());
        eventBuilder.withLevel(Event.Level.ERROR);

        prepareAndSendEvent(eventBuilder);
    }

    /**
     * Release, helpers and breadcrumbs are applied to the builder before build, because the built
     * event is not changed afterwards.
     */
    private void prepareAndSendEvent(EventBuilder eventBuilder) {
        // If application version is set
        if (applicationVersion != null) {
            eventBuilder.withRelease(applicationVersion);
        }

        // If sentry helper is set
        if (hasSentryHelper() && !sentryHelperActive) {
            // Registered before the helpers run, so the first event already gets the tags and
            // extras.
            raven.addBuilderHelper(sentryHelper);
            sentryHelperActive = true;
        }
        raven.runBuilderHelpers(eventBuilder);

        // If logger is set
        if (hasSentryLogger()) {
            eventBuilder.withBreadcrumbs(sentryLogger.getBreadCrumbs());
        }
        sendEvent(eventBuilder.build());
    }

    /**
     * Sends event to sentry server. Event contains all information about the message/exception.
     * 
     * @param event
     * @throws RuntimeException If the connection is not opened.
     */
    public void sendEvent(Event event) {
        if (raven == null) {
            throw new RuntimeException(NOT_RUNNING_MESSAGE);
        }
        // A null event is silently ignored, but a missing connection throws.
        if (event != null) {
            raven.sendEvent(event);
        }
    }

    /**
     * Modified version of Raven factory for custom connection for sentry server. Allow adding event listener for not
     * sent error handling.
     */
    private static class RavenFactoryEnhanced extends DefaultRavenFactory {
        // Callback for not sent events
        private EventSendFailureCallback eventSendFailureCallback;

        public Raven ravenInstance(String dsn, EventSendFailureCallback eventSendFailureCallback) {
            // Stored before the instance is created, because createConnection runs during
            // createRavenInstance and reads this field.
            this.eventSendFailureCallback = eventSendFailureCallback;
            return super.createRavenInstance(new Dsn(dsn));
        }

        // Modification of connection creation
        @Override
        protected Connection createConnection(Dsn dsn) {
            Connection connection = super.createConnection(dsn);
            // With no callback, the connection has no handling for failed sends.
            if (eventSendFailureCallback != null) {
                connection.addEventSendFailureCallback(eventSendFailureCallback);
            }
            return connection;
        }
    }

}
