package cz.selteza.turris.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.selteza.turris.main.MainActivity;

/**
 * Handles notification "deleted" (swiped) intent of message notification. Retrieve max timestamp of messages and save it
 * as last checked max timestamp.
 */
public class NotificationDeletedBroadcastReceiver extends BroadcastReceiver {
    public NotificationDeletedBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The router id and max timestamp come from the delete intent built in
        // NotificationUtility, so swiping the notification away stores that timestamp as already
        // seen.
        NotificationUtility.saveMaxMessageTimestamp(intent.getExtras().getLong(MainActivity.ACTIVE_ROUTER_ID_KEY),
                intent.getExtras().getLong(NotificationUtility.MESSAGE_MAX_TIMESTAMP_KEY));
    }
}
