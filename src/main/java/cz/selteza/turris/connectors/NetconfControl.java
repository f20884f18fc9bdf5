/*
 * Static helpers that confirm a router action with the user before sending it as a command event
 * on the application event bus.
 */
package cz.selteza.turris.connectors;

import android.support.v7.app.AlertDialog;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.event.NetconfCommandEvent;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

/**
 * Router control actions started from the user interface. Each action is confirmed by the user
 * and then sent to the NETCONF service as a {@link NetconfCommandEvent}.
 */
public final class NetconfControl {

    /**
     * Holds only static methods and is never instantiated.
     */
    private NetconfControl() {
    }

    /**
     * Asks the user to confirm the restart of the router; when confirmed, posts the REBOOT command
     * and then runs the callback.
     *
     * @param activity activity which shows the confirmation dialog
     * @param callback run after the command has been posted, may be null
     */
    public static void reboot(final AbstractTurrisActivity activity, final Runnable callback) {
        // The dialog returns at once; the command is posted only from the positive button, and the
        // negative button with no listener just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.restart)
                .setMessage(R.string.restart_confirm_message)
                .setPositiveButton(R.string.confirm_button, (dialog, which) -> {
                    // Posting only hands the command to the event bus; the callback runs right
                    // after, without waiting for the router to restart.
                    activity.getTurrisApplication().getEventBus().post(new NetconfCommandEvent(DataRefreshService.NetConfServiceCommand.REBOOT));
                    if (callback != null) {
                        callback.run();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }
}
