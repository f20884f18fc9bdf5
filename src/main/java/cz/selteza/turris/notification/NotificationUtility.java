package cz.selteza.turris.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.MessagesCheckService;
import cz.selteza.turris.connectors.container.MessageFactoryData.Message;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.database.UserNotification;
import cz.selteza.turris.main.MainActivity;

import java.util.Arrays;

/**
 * Utility class to create and update user-message notification
 */
public class NotificationUtility {
    //content of intent keys
    public static final String MESSAGE_MAX_TIMESTAMP_KEY = "message_max_timestamp";
    /**
     * Keys of the per-message Bundle kept in the notification extras; toBundleArray writes them
     * and updateNotification reads them back from the active notification, so they must stay in
     * step.
     */
    private static final String NOTIFICATION_CONTENT_BUNDLE_KEY = "notification_content";
    private static final String NOTIFICATION_CONTENT_BODY_KEY = "body";
    private static final String NOTIFICATION_CONTENT_TIMESTAMP_KEY = "timestamp";

    /**
     * Posts one notification per router with id routerId.intValue(), so a later call replaces the
     * earlier one. Returns false for null or empty messages, a missing router or one without a
     * name, or when no message is newer than the last checked timestamp.
     */
    private static boolean createNotification(final Context context, final Long routerId, final Bundle[] messages) {
        if (messages != null && messages.length > 0) {
            final RouterProfile routerProfile = RouterProfile.getRegisteredRouterWithId(routerId);
            final String routerName = routerProfile != null ? routerProfile.getName() : null;
            if (routerName == null) {
                TurrisLog.error(NotificationUtility.class, "Notification is not shown -> NO ROUTER WITH ID: " + routerId);
                return false;
            }
            final Bundle extras = new Bundle();
            // The full message bundles go into the extras so updateNotification can rebuild this
            // notification from the active one.
            extras.putParcelableArray(NOTIFICATION_CONTENT_BUNDLE_KEY, messages);
            //find timestamp when user has been notified last time
            final Long lastMessageTimestamp = UserNotification.getLastCheckedMessageTimestampForRouterId(routerId);
            // Starts at 0, so if every timestamp is 0 or less, currentMax stays 0 when compared
            // against the stored value.
            long currentMax = 0;

            final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
            notifyBuilder.setSmallIcon(R.drawable.notify);
            notifyBuilder.setContentText(routerName);
            notifyBuilder.setExtras(extras);

            // One message uses its body as the title; several use a count title with one inbox
            // line each, and currentMax becomes the largest timestamp, e.g. 5, 9, 7 gives 9.
            if (messages.length == 1) {
                notifyBuilder.setContentTitle(messages[0].getString(NOTIFICATION_CONTENT_BODY_KEY));
                currentMax = messages[0].getLong(NOTIFICATION_CONTENT_TIMESTAMP_KEY);
            } else {
                notifyBuilder.setContentTitle(context.getResources()
                        .getQuantityString(R.plurals.notify_messages_content_title, messages.length, messages.length));
                final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setSummaryText(routerName);
                for (final Bundle message : messages) {
                    final long timestamp = message.getLong(NOTIFICATION_CONTENT_TIMESTAMP_KEY);
                    inboxStyle.addLine(message.getString(NOTIFICATION_CONTENT_BODY_KEY));
                    if (timestamp > currentMax)
                        currentMax = timestamp;
                }
                notifyBuilder.setStyle(inboxStyle);
            }

            //compare if current notification has greater timestamp for this router (there is no need to notify user when he is already know)
            if (lastMessageTimestamp == null || currentMax > lastMessageTimestamp) {
                final Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.putExtra(MainActivity.TurrisMenuDefinition.MENU_DEFINITION_KEY, MainActivity.TurrisMenuDefinition.MESSAGES.getId());
                resultIntent.putExtra(MainActivity.ACTIVE_ROUTER_ID_KEY, routerId);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Carries currentMax so that dismissing the notification saves it as last checked
                // through NotificationDeletedBroadcastReceiver.
                final Intent resultDeleteIntent = new Intent(context, NotificationDeletedBroadcastReceiver.class);
                resultDeleteIntent.putExtra(MainActivity.ACTIVE_ROUTER_ID_KEY, routerId);
                resultDeleteIntent.putExtra(MESSAGE_MAX_TIMESTAMP_KEY, currentMax);

                // The request code is the current time cut to int, so PendingIntents created at
                // different times do not share one entry and overwrite each other's extras under
                // FLAG_UPDATE_CURRENT.
                notifyBuilder.setContentIntent(
                        PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                notifyBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                        resultDeleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same int id as removeNotification cancels and updateNotification looks up.
                manager.notify(routerId.intValue(), notifyBuilder.build());
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and shows (actualize) notification on device name bar. User is notified about new messages from router.
     *
     * @param context       for notification
     * @param routerId      of router from where new messages received
     * @param messages messages what will be shown in notification
     * @return {@code true} if notification is created
     */
    public static boolean createNotification(final Context context, final Long routerId, final Message[] messages) {
        return createNotification(context, routerId, toBundleArray(messages));
    }

    /**
     * Removes notification and stores biggest timestamp from input messages with routerId
     *
     * @param context  for notification
     * @param routerId of router has been viewed
     * @param messages from user viewed
     */
    public static void removeNotification(final Context context, final Long routerId, final Message[] messages) {
        // Saves the max of the viewed messages, not the one held by the notification, before
        // cancelling it.
        NotificationUtility.saveMaxMessageTimestamp(routerId, messages);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(routerId.intValue());
    }

    /**
     * Save last checked timestamp from user.notify about these messages
     *
     * @param router          for messages what will be checked
     * @param currentMaxStamp newest timestamp from user viewed messages
     * @return {@code true} if saved succesfull
     */
    public static boolean saveMaxMessageTimestamp(final RouterProfile router, final Long currentMaxStamp) {
        return UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, currentMaxStamp);
    }

    /**
     * Saves last checked timestamp from user.notify about these messages
     *
     * @param routerId        for messages will be checked
     * @param currentMaxStamp newest timestamp from user viewed messages
     * @return {@code true} if saved succesfull
     */
    public static boolean saveMaxMessageTimestamp(final Long routerId, final Long currentMaxStamp) {
        // A null id logs and returns false without touching storage.
        if (routerId == null) {
            TurrisLog.info(NotificationUtility.class, "Cannot save max message timestamp -> routerId is null!");
            return false;
        } else {
            return saveMaxMessageTimestamp(RouterProfile.getRegisteredRouterWithId(routerId), currentMaxStamp);
        }
    }

    /**
     * Save last checked timestamp from user.notify about these messages
     *
     * @param routerId for messages will be checked
     * @param messages from user viewed
     * @return {@code true} if saved succesfull
     */
    public static boolean saveMaxMessageTimestamp(final Long routerId, final Message[] messages) {
        if (messages != null) {
            // Null messages save nothing and return false; an empty array saves 0.
            long currentMax = 0;
            for (final Message message : messages) {
                final Long timestamp = message.getTimestamp();
                if (timestamp > currentMax) {
                    currentMax = timestamp;
                }
            }
            return saveMaxMessageTimestamp(routerId, currentMax);
        }
        return false;
    }

    /**
     * Converts input messages to array of Bundle, so every time has the same structure
     *
     * @param messages to convert
     * @return converted messages
     */
    private static Bundle[] toBundleArray(final Message[] messages) {
        // Null stays null so the private createNotification returns false.
        if (messages == null) return null;
        final Bundle[] result = new Bundle[messages.length];

        for (int x = 0; x < messages.length; x++) {
            final Message message = messages[x];
            final Bundle bundle = new Bundle();
            bundle.putString(NOTIFICATION_CONTENT_BODY_KEY, message.getBody());
            bundle.putLong(NOTIFICATION_CONTENT_TIMESTAMP_KEY, message.getTimestamp());
            result[x] = bundle;
        }
        return result;
    }

    /**
     * Update old notification with new information about router new messages state
     *
     * @param context  for notification
     * @param routerId for router where the messages checked
     */
    public static void updateNotification(final Context context, final Long routerId) {
        // From Android M the active notifications can be read, so this router's notification is
        // rebuilt from its stored bundles; it is only reposted if still newer than the last
        // checked timestamp. Older versions cancel it and let MessagesCheckService fetch messages
        // again.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StatusBarNotification[] notifications = manager.getActiveNotifications();
            for (final StatusBarNotification notification : notifications) {
                if (notification.getId() == routerId) {
                    final Notification systemNotification = notification.getNotification();

                    final Parcelable[] parcelables = systemNotification.extras.getParcelableArray(NOTIFICATION_CONTENT_BUNDLE_KEY);
                    if (parcelables != null) {
                        // Arrays.copyOf with Bundle[].class converts the elements; a plain cast
                        // throws ClassCastException when the runtime array type is Parcelable[].
                        NotificationUtility.createNotification(context, routerId, Arrays.copyOf(parcelables, parcelables.length, Bundle[].class));
                    }
                }
            }
        } else {
            manager.cancel(routerId.intValue());
            context.startService(new Intent(context, MessagesCheckService.class));
        }
    }
}
