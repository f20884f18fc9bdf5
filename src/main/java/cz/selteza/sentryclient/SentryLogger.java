package cz.selteza.sentryclient;

import com.getsentry.raven.event.Breadcrumb;
import com.getsentry.raven.event.BreadcrumbBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class collects the latest log lines as breadcrumbs. They are sent with every event to sentry server.
 */
public class SentryLogger {
    // Number of kept log lines, the oldest are dropped first
    private static final int MAX_BREADCRUMBS = 100;

    // Latest log lines from the oldest to the newest
    private final LinkedList<Breadcrumb> breadcrumbs = new LinkedList<>();

    public void onDebugLogged(String tag, String message) {
        addBreadcrumb(Breadcrumb.Level.DEBUG, tag, message);
    }

    public void onInfoLogged(String tag, String message) {
        addBreadcrumb(Breadcrumb.Level.INFO, tag, message);
    }

    public void onWarningLogged(String tag, String message) {
        addBreadcrumb(Breadcrumb.Level.WARNING, tag, message);
    }

    public void onErrorLogged(String tag, String message) {
        addBreadcrumb(Breadcrumb.Level.ERROR, tag, message);
    }

    /**
     * Returns copy of kept log lines from the oldest to the newest.
     * 
     * @return Breadcrumbs of the latest log lines.
     */
    public List<Breadcrumb> getBreadCrumbs() {
        // A copy, because events keep the list and are serialized when stored by report manager.
        synchronized (breadcrumbs) {
            return new ArrayList<>(breadcrumbs);
        }
    }

    /**
     * Keeps log line with tag as category. Breadcrumb requires a message, so null is kept as text "null".
     */
    private void addBreadcrumb(Breadcrumb.Level level, String tag, String message) {
        Breadcrumb breadcrumb = new BreadcrumbBuilder()
                .setLevel(level)
                .setCategory(tag)
                .setMessage(String.valueOf(message))
                .setTimestamp(new Date())
                .build();
        synchronized (breadcrumbs) {
            breadcrumbs.addLast(breadcrumb);
            if (breadcrumbs.size() > MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst();
            }
        }
    }
}
