/*
 * Checks that MessagesCheckService posts one notification per registered RouterProfile, listing
 * the router's messages. Swiping a notification away stops those same messages from notifying for
 * that profile only. A newer message notifies again, and tapping the notification opens
 * MainActivity on the messages screen with that profile active. Notifications are keyed by profile
 * id, so notification(profile) reads each one directly. The router starts in a field initializer
 * when JUnit creates the test instance, and tearDown stops it.
 */
package cz.selteza.turris.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.MessagesCheckService;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.main.messages.MessagesFragment;
import cz.selteza.turris.testutil.AppHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.router.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    private final RouterStandIn router = AppHost.startRouter();
    private final NotificationManager notifications = (NotificationManager) AppHost.application().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        router.stop();
    }

    /**
     * Runs one check of every registered router, as the alarm does.
     */
    private void check() {
        // Creates the service and sends one start command, flags 0 and start id 1, then waits for
        // stopSelf as the sign that the check is over.
        final ServiceController<MessagesCheckService> service = Robolectric.buildService(MessagesCheckService.class).create().startCommand(0, 1);
        AppHost.waitFor("check", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private Notification notification(RouterProfile profile) {
        // Looks up by the profile id as an int, and gives null when nothing is posted for that
        // profile.
        return shadowOf(notifications).getNotification(profile.getId().intValue());
    }

    @Test
    public void checkNotifiesNewMessagesUntilSwipedAway() throws Exception {
        // two profiles of the router; the second one is active
        final RouterProfile first = AppHost.registerRouter(router);
        final RouterProfile second = AppHost.registerRouter(router);
        check();
        // Both profiles point at the same router, so each gets its own notification.
        assertEquals(2, shadowOf(notifications).size());
        Notification notification = notification(first);
        assertEquals("4 new messages", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the profile's name.
        assertEquals(first.getName(), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("A new version of the system is out.", "Updated packages: firewall, dnsmasq.",
                "The backup of the configuration failed.", "The router needs a restart to finish the update."),
                Arrays.asList(Arrays.stream(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray()));

        // the first one is swiped away: the same messages notify only for the second one
        notification.deleteIntent.send();
        // Runs the delete intent's handling on the main looper before the next check.
        ShadowLooper.idleMainLooper();
        // Clears what is shown, so the lookups after the next check see only what that check
        // posts.
        notifications.cancelAll();
        check();
        // The first profile's swipe keeps the same messages from notifying again, while the second
        // profile still gets them.
        assertNull(notification(first));
        assertNotNull(notification(second));

        // a newer message notifies again
        router.addMessage("news", "Newer message.");
        check();
        notification = notification(first);
        // The title counts all five messages, including the four swiped away before.
        assertEquals("5 new messages", notification.extras.getString(Notification.EXTRA_TITLE));

        // tapping it shows the messages of its router
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        final ServiceController<?> connection = AppHost.startDataRefreshService();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_scrollview) instanceof MessagesFragment);
        // The tap makes the first profile active, though the second one was active before.
        assertEquals(first.getId(), RouterProfile.getActiveRouter(main).getId());
        connection.destroy();
    }
}
