/*
 * Writes each debug, error, info and warning message to the Android Log at the matching level, and
 * also forwards the tag and message to the Sentry logger when a Sentry client is running and has a
 * logger. Each level has four overloads. The Class variants use the class's simple name as the
 * tag, and the two-argument String variant passes a null throwable. All of them end in the
 * three-argument String method, which does the work.
 */
package cz.selteza.turris;

import android.util.Log;

import cz.selteza.sentryclient.SentryClient;

/**
 * Special log class which wraps Android Log class. Additionally logs created by this class are send to remote substrate (e.g. SentryClient).
 *
 */
public final class TurrisLog {

    /**
     * Private, so the class is used only through its static methods.
     */
    private TurrisLog() {
    }

    public static void debug(Class clazz, String message) {
        // The tag is the simple name without the package, e.g. TurrisLog for
        // cz.selteza.turris.TurrisLog.
        debug(clazz.getSimpleName(), message);
    }

    public static void debug(Class clazz, String message, Throwable tr) {
        debug(clazz.getSimpleName(), message, tr);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    /**
     * The throwable goes to Log only when it is non-null, so logcat shows its stack trace, but the
     * remote logger gets only the tag and message. isRunning() and hasSentryLogger() are both
     * checked before getSentryLogger() is used.
     */
    public static void debug(String tag, String message, Throwable tr) {
        if (tr != null) {
            Log.d(tag, message, tr);
        } else {
            Log.d(tag, message);
        }
        if (SentryClient.isRunning() && SentryClient.getInstance().hasSentryLogger()) {
            SentryClient.getInstance().getSentryLogger().onDebugLogged(tag, message);
        }
    }

    public static void error(Class clazz, String message) {
        error(clazz.getSimpleName(), message);
    }

    public static void error(Class clazz, String message, Throwable tr) {
        error(clazz.getSimpleName(), message, tr);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    /**
     * Same steps as debug at error level, reported remotely through onErrorLogged.
     */
    public static void error(String tag, String message, Throwable tr) {
        if (tr != null) {
            Log.e(tag, message, tr);
        } else {
            Log.e(tag, message);
        }
        if (SentryClient.isRunning() && SentryClient.getInstance().hasSentryLogger()) {
            SentryClient.getInstance().getSentryLogger().onErrorLogged(tag, message);
        }
    }

    public static void info(Class clazz, String message) {
        info(clazz.getSimpleName(), message);
    }

    public static void info(Class clazz, String message, Throwable tr) {
        info(clazz.getSimpleName(), message, tr);
    }

    public static void info(String tag, String message) {
        info(tag, message, null);
    }

    /**
     * Same steps at info level, reported remotely through onInfoLogged.
     */
    public static void info(String tag, String message, Throwable tr) {
        if (tr != null) {
            Log.i(tag, message, tr);
        } else {
            Log.i(tag, message);
        }
        if (SentryClient.isRunning() && SentryClient.getInstance().hasSentryLogger()) {
            SentryClient.getInstance().getSentryLogger().onInfoLogged(tag, message);
        }
    }

    public static void warning(Class clazz, String message) {
        warning(clazz.getSimpleName(), message);
    }

    public static void warning(Class clazz, String message, Throwable tr) {
        warning(clazz.getSimpleName(), message, tr);
    }

    public static void warning(String tag, String message) {
        warning(tag, message, null);
    }

    /**
     * Same steps at warning level, reported remotely through onWarningLogged.
     */
    public static void warning(String tag, String message, Throwable tr) {
        if (tr != null) {
            Log.w(tag, message, tr);
        } else {
            Log.w(tag, message);
        }
        if (SentryClient.isRunning() && SentryClient.getInstance().hasSentryLogger()) {
            SentryClient.getInstance().getSentryLogger().onWarningLogged(tag, message);
        }
    }

}
