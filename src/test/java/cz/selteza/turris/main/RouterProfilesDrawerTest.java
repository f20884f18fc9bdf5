package cz.selteza.turris.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.container.MessageFactoryData;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.database.UserNotification;
import cz.selteza.turris.intro.IntroActivity;
import cz.selteza.turris.notification.NotificationUtility;
import cz.selteza.turris.testutil.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class RouterProfilesDrawerTest {
    private RouterStandIn first;
    private RouterStandIn second;
    private RouterProfile firstProfile;
    private RouterProfile secondProfile;
    /**
     * Only the switching test starts a service, hence the null check in tearDown.
     */
    private ServiceController<DataRefreshService> service;

    @Before
    public void setUp() {
        first = AppHost.startRouter();
        second = AppHost.startRouter();
        firstProfile = AppHost.registerRouter(first);
        secondProfile = AppHost.registerRouter(second);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        first.stop();
        second.stop();
    }

    @Test
    public void headerListsProfilesAndChoosingOneMakesItActive() {
        service = AppHost.startDataRefreshService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor("connected to the active router", () -> !second.getReceivedRequests().isEmpty());
        List<View> rows = openProfiles(activity);

        // Rows run newest first: row 0 is second, named "localhost 2", and row 1 is first. Both
        // show the host in the email field.
        assertEquals("localhost 2", text(rows.get(0), R.id.material_drawer_name));
        assertEquals("localhost", text(rows.get(1), R.id.material_drawer_name));
        assertEquals("localhost", text(rows.get(0), R.id.material_drawer_email));
        assertEquals("localhost", text(rows.get(1), R.id.material_drawer_email));

        // both profiles name this machine: the port tells which router the app connects to
        TurrisSettings.NETCONF_PORT = first.getPort();
        // Row 1 is the first profile.
        rows.get(1).performClick();
        AppHost.waitFor("connected to the chosen router", () -> !first.getReceivedRequests().isEmpty());
        assertEquals(firstProfile, RouterProfile.getActiveRouter(activity));
        // The title now shows the first profile's name and host.
        assertEquals("localhost (localhost)", title(activity));
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesAndSavesNewOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 is the second profile, "localhost 2".
        openProfiles(activity).get(0).findViewById(R.id.menu_drawer_profile_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_profile_name);
        // a key pressed in the laid-out dialog edits the name
        name.requestFocus();
        // The caret at the end makes DEL remove the last character, so "localhost 2" becomes
        // "localhost ".
        name.setSelection(name.length());
        // Idling lets the dialog finish laying out before the key is dispatched.
        ShadowLooper.idleMainLooper();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("localhost ", name.getText().toString());

        // A name of spaces only counts as empty. The error appears as the text changes, and the
        // save button is disabled.
        name.setText("  ");
        assertEquals(activity.getString(R.string.edit_profile_dialog_error_empty), name.getError().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // "localhost" belongs to the first profile, so the dialog refuses it before anything is
        // saved.
        name.setText("localhost");
        assertEquals(activity.getString(R.string.edit_profile_dialog_error_exists), name.getError().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        name.setText("office");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename lands asynchronously, so the test waits for the toolbar title, which still
        // shows the second, active profile.
        AppHost.waitFor("renamed", () -> "office (localhost)".equals(title(activity)));
        assertEquals("office", RouterProfile.getRegisteredRouterWithId(secondProfile.getId()).getName());
        assertEquals("office", text(openProfiles(activity).get(0), R.id.material_drawer_name));
    }

    @Test
    public void deleteRemovesProfileWithItsDataAndFallsBack() throws Exception {
        // A stored timestamp for the second profile lets the test check that deletion removes it.
        UserNotification.saveLastCheckedMessageTimestampForRouterProfile(secondProfile, 100L);
        // Parses one message with id 1 and timestamp 200 for the notification below.
        MessageFactoryData.Message[] messages = new MessageFactoryData().getContainersArrayInstance(AppHost.parse(
                "<data><messages><message><id>1</id><body>Hi</body><timestamp>200</timestamp></message></messages></data>"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A notification for the second profile exists before deletion, so its removal can be
        // checked.
        assertTrue(NotificationUtility.createNotification(activity, secondProfile.getId(), messages));

        openProfiles(activity).get(0).findViewById(R.id.menu_drawer_profile_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message is formatted with the profile's name.
        assertEquals(activity.getString(R.string.delete_profile_confirm_message, "localhost 2"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the active second profile makes the first one active, and the title follows.
        AppHost.waitFor("fallen back to the other router", () -> "localhost (localhost)".equals(title(activity)));

        assertNull(RouterProfile.getRegisteredRouterWithId(secondProfile.getId()));
        assertNull(UserNotification.getLastCheckedMessageTimestampForRouterProfile(secondProfile));
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification remains, so the deleted profile's notification was cancelled.
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(firstProfile, RouterProfile.getActiveRouter(activity));
        assertFalse(activity.isFinishing());

        // Row 0 is now the first and only profile. Deleting it leaves no router, so the activity
        // starts the intro and finishes.
        openProfiles(activity).get(0).findViewById(R.id.menu_drawer_profile_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("intro started", activity::isFinishing);
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shows the header's profile list (unless shown) and returns its rows, top first.
     */
    private static List<View> openProfiles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        // Clicking the header toggles the list, so it is clicked only when no rows are shown. A
        // click while the list is open would close it.
        if (rows(list).isEmpty()) {
            // the header's container toggles the list
            ((View) activity.findViewById(R.id.material_drawer_account_header).getParent()).performClick();
        }
        // The row count must equal the stored profile count, so the returned rows reflect the
        // database after any change.
        AppHost.waitFor("profile rows", () -> rows(list).size() == RouterProfile.getAllRegisteredRouters().size());
        return rows(list);
    }

    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // Only child views the list currently holds are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Profile rows are recognised by their edit button, which other drawer items lack.
            if (list.getChildAt(i).findViewById(R.id.menu_drawer_profile_edit) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
