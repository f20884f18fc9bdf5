package cz.selteza.turris.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.notification.NotificationUtility;

import java.util.List;

/**
 * This wraps a row that stores, per router profile, the newest message timestamp the user has
 * already checked.
 */
public class UserNotification {

    private static final String COLUMN_ID = "Id";

    private static final String COLUMN_LAST_MESSAGE_TIMESTAMP = "last_checked_message_timestamp";

    private static final String COLUMN_ROUTER_PROFILE_MODEL = "router_profile_model";

    /**
     * Router and timestamp together must be unique. A router may still own several rows, which is
     * why reads take the one with the highest Id.
     */
    private static final String UNIQUE_GROUP_ROUTER_LAST_MESSAGE = "router_last_message_unique_group";

    /**
     * To have object representation of user notification in the database, we use active android
     * framework. This field contains object which represents actual values saved in database
     * and so it can be used for retrieving or saving of values.
     */
    final UserNotificationModel userNotificationModel;

    private UserNotification(UserNotificationModel userNotificationModel) {
        this.userNotificationModel = userNotificationModel;
    }

    /**
     * This method will delete all user notification (actually last message timestamps) for given
     * {@link RouterProfile}. If no user notification exists, {@code false} is returned.
     *
     * @param registeredRouter registered router, for which delete all user notifications
     * @return true if user notification was successfully removed, otherwise false
     */
    public static boolean deleteAllUserNotificationsForRouterProfile(RouterProfile registeredRouter) {
        if (registeredRouter == null) {
            TurrisLog.info(NotificationUtility.class, "Cannot delete user notification for registered router -> registered router is null!");
            return false;
        }

        // Rows are matched by the profile's database id, which is the stored form of the
        // router_profile_model reference.
        List<UserNotificationModel> userNotifications = new Delete().from(UserNotificationModel.class)
                .where(COLUMN_ROUTER_PROFILE_MODEL + " = ?", registeredRouter.getId())
                .execute();

        return userNotifications != null && userNotifications.size() > 0;
    }

    /**
     * This method will return {@link Long} timestamp for given {@code id} of {@link RouterProfile}.
     * It returns timestamp of last checked user message for that specific router, which lets user
     * to know, if he already received last message or not.
     *
     * @param idOfRegisteredRouter {@link Long} id of {@link RouterProfile}
     * @return {@link Long} timestamp of last checked message (from router) or null, if no this
     * registered router exists or no timestamp has been saved for specific id
     */
    public static Long getLastCheckedMessageTimestampForRouterId(Long idOfRegisteredRouter) {
        // A null or unknown id gives a null profile, and that leads to a null timestamp.
        final RouterProfile registeredRouter = RouterProfile.getRegisteredRouterWithId(
                idOfRegisteredRouter);
        return getLastCheckedMessageTimestampForRouterProfile(registeredRouter);
    }

    /**
     * This method is the same as {@link #getLastCheckedMessageTimestampForRouterId(Long)}, it
     * returns last checked message timestamp, but instead of registered router id it requires
     * already loaded {@link RouterProfile}.
     * 
     * @param registeredRouter already loaded {@link RouterProfile}
     * @return {@link Long} timestamp of last checked message (from router) or null, if no record 
     *         exists
     */
    public static Long getLastCheckedMessageTimestampForRouterProfile(RouterProfile registeredRouter) {
        final UserNotification userNotification = getLastUserNotificationForRouterProfile(registeredRouter);
        if (userNotification == null) {
            TurrisLog.debug(UserNotification.class, "No user notification saved for router profile: " + registeredRouter);
            return null;
        }

        return userNotification.getLastCheckedMessageTimestamp();
    }

    public static UserNotification getLastUserNotificationForRouterProfile(RouterProfile registeredRouter) {
        if (registeredRouter == null) {
            TurrisLog.info(NotificationUtility.class, "Cannot get user notification for registered router -> registered router is null!");
            return null;
        }

        // With several rows for one router, the highest Id (the newest insert) wins.
        final UserNotificationModel userNotificationModel = new Select()
                .from(UserNotificationModel.class)
                .where(COLUMN_ROUTER_PROFILE_MODEL + " = ?", registeredRouter.getId())
                .orderBy(COLUMN_ID + " DESC")
                .limit(1)
                .executeSingle();

        return toUserNotification(userNotificationModel);
    }

    /**
     * This method saves new last checked message timestamp for given {@link RouterProfile}.
     *
     * @param registeredRouter       registered router, for which should be updated last message
     * @param lastCheckedMessageDate date of last checked message
     * @return true if timestamp was successfully saved, timestamp not higher than already stored is not
     * saved and all other cases also return false.
     */
    public static boolean saveLastCheckedMessageTimestampForRouterProfile(RouterProfile registeredRouter, Long lastCheckedMessageDate) {
        // A null timestamp is rejected before any database lookup.
        if (lastCheckedMessageDate == null) {
            TurrisLog.info(NotificationUtility.class, "Cannot save max message timestamp -> last checked message timestamp is null!");
            return false;
        }

        // Example: if the stored value is 1000, saving 1000 or 900 returns false and changes
        // nothing, while saving 1200 overwrites it with 1200 and returns true.
        UserNotification userNotification = getLastUserNotificationForRouterProfile(registeredRouter);
        if (userNotification == null) {
            // there is no user notification for given router, create new one
            userNotification = toUserNotification(new UserNotificationModel());
            // A new row is linked to the profile's own model; the timestamp is filled in just
            // below.
            userNotification.userNotificationModel.routerProfileModel = registeredRouter.routerProfileModel;

        } else if (lastCheckedMessageDate <= userNotification.getLastCheckedMessageTimestamp()) {
            // stored timestamp is not older than given one -> no need to re-save it
            return false;
        }

        // save model into database
        userNotification.userNotificationModel.lastCheckedMessageTimestamp = lastCheckedMessageDate;
        // This updates the existing row in place. A new row is inserted only when the router had
        // none, so this method keeps at most one row per router.
        userNotification.userNotificationModel.save();
        return true;
    }

    /**
     * Null passes through, so lookups return null for "no row".
     */
    private static UserNotification toUserNotification(UserNotificationModel userNotificationModel) {
        UserNotification userNotification = null;
        if (userNotificationModel != null) {
            userNotification = new UserNotification(userNotificationModel);
        }
        return userNotification;
    }

    public Long getLastCheckedMessageTimestamp() {
        return userNotificationModel.lastCheckedMessageTimestamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": [" + userNotificationModel.routerProfileModel + "] -> " + userNotificationModel.lastCheckedMessageTimestamp;
    }

    @Table(name = "user_notification_model")
    public static class UserNotificationModel extends Model {

        /**
         * notNull, and part of the router/timestamp unique group.
         */
        @Column(name = COLUMN_ROUTER_PROFILE_MODEL, notNull = true, uniqueGroups = {UNIQUE_GROUP_ROUTER_LAST_MESSAGE})
        private RouterProfile.RouterProfileModel routerProfileModel;

        @Column(name = COLUMN_LAST_MESSAGE_TIMESTAMP, notNull = true, uniqueGroups = {UNIQUE_GROUP_ROUTER_LAST_MESSAGE})
        private Long lastCheckedMessageTimestamp;
    }
}
