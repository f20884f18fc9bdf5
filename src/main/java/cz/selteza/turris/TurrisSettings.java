package cz.selteza.turris;

import android.app.AlarmManager;

import cz.selteza.turris.main.MainActivity.TurrisMenuDefinition;

/**
 * Settings of the application.
 */
public final class TurrisSettings {

    private TurrisSettings() {
    }

    /**
     * Screen shown after start and after a router switch.
     */
    public static final TurrisMenuDefinition INITIAL_MENU_ITEM = TurrisMenuDefinition.EXTENDED_INFO;
    /**
     * Port of the router's NETCONF over TLS server (RFC 7589).
     */
    public static int NETCONF_PORT = 6513;
    /**
     * DSN of the Sentry server which receives error reports.
     */
    public static String SENTRY_DSN = "http://public:secret@localhost:9000/1";
    /**
     * Period of the background check of new router messages in milliseconds.
     */
    public static long MESSAGES_CHECK_PERIOD = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
}
