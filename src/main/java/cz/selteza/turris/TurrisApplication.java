package cz.selteza.turris;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.activeandroid.ActiveAndroid;

import cz.selteza.sentryclient.DefaultSentryReportManager;
import cz.selteza.sentryclient.SentryClient;
import cz.selteza.sentryclient.SentryHelper;
import cz.selteza.sentryclient.SentryLogger;
import cz.selteza.turris.connectors.MessagesCheckService;

import org.greenrobot.eventbus.EventBus;

/**
 * Application of the router client. It holds the application-wide event bus.
 */
public class TurrisApplication extends Application {

    /**
     * Event bus shared by the whole application.
     */
    private final EventBus eventBus = EventBus.builder().build();

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return version of the application, or an empty string if it cannot be read
     */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TurrisLog.error(getClass(), "Application version not found", e);
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        startSentryClient();
        startMessagesCheck();
    }

    /**
     * Sets up the error reporting and sends the events which failed to be sent before.
     */
    private void startSentryClient() {
        if (SentryClient.initialize()) {
            SentryClient sentryClient = SentryClient.getInstance();
            sentryClient.setSentryLogger(new SentryLogger());
            sentryClient.setSentryHelper(new SentryHelper());
            sentryClient.setSentryReportManager(new DefaultSentryReportManager(getFilesDir().getAbsolutePath()));
            sentryClient.setApplicationVersion(getVersionName());
            sentryClient.setDefaultExceptionHandler();
            sentryClient.start(TurrisSettings.SENTRY_DSN);
            sentryClient.getSentryReportManager().sendStoredEvents();
        }
    }

    /**
     * Checks new router messages now and then periodically.
     */
    private void startMessagesCheck() {
        Intent intent = new Intent(this, MessagesCheckService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TurrisSettings.MESSAGES_CHECK_PERIOD, TurrisSettings.MESSAGES_CHECK_PERIOD, pendingIntent);
        startService(intent);
    }
}
