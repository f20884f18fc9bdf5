package cz.selteza.sentryclient;

import com.getsentry.raven.connection.EventSendFailureCallback;
import com.getsentry.raven.event.Event;

import java.util.List;

/**
 * This class allow you to manage sent messages in case of unavailability of API or low speed of connection.
 */
public abstract class SentryReportManager {

    private SentryClient sentryClient;
    // Callback for not sent events throws API
    private EventSendFailureCallback eventSendFailureCallback = new EventSendFailureCallback() {
        @Override
        public void onFailure(Event event, Exception e) {
            // Every event the connection fails to send is handed to the subclass to store.
            storeEvent(event);
        }
    };

    /**
     * Package-private, so subclasses can exist only in this package.
     */
    SentryReportManager() {
        super();
    }

    /**
     * Stored events will be sent to sentry server.
     */
    public void sendStoredEvents() {
        List<Event> events = getStoredEvents();
        for (Event event : events) {
            // Needs the client set through SentryClient.setSentryReportManager, and sendEvent
            // throws if start was not called. An event that fails again is stored again.
            sentryClient.sendEvent(event);
        }
    }

    protected void setSentryClient(SentryClient sentryClient) {
        this.sentryClient = sentryClient;
    }

    public EventSendFailureCallback getEventSendFailureCallback() {
        return eventSendFailureCallback;
    }

    abstract void storeEvent(Event event);

    abstract List<Event> getStoredEvents();

}
