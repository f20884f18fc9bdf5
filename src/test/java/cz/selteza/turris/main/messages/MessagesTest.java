/*
 * Drives the messages screen of MainActivity against RouterStandIn. It checks which rows are
 * shown, that swiping dismisses only closable messages, and that the detail screen's restart
 * action reboots the router. setUp registers the router, starts DataRefreshService, switches the
 * activity to MESSAGES and waits until the list has items, so each test starts with a filled list.
 * rows() forces a layout so every position has a view holder, and swipeRight synthesizes a drag
 * and advances the main looper's clock. A dismissal is checked in two places: on the list and on
 * the router through isDisplayed. The sticky Message[] on the application's event bus shows when a
 * later poll has landed.
 */
package cz.selteza.turris.main.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.container.MessageFactoryData.Message;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.testutil.AppHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Bodies of the first and last messages the router serves, reused across assertions.
     */
    private static final String NEWS = "A new version of the system is out.";
    private static final String RESTART = "The router needs a restart to finish the update.";

    private RouterStandIn router;
    private ServiceController<DataRefreshService> service;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        router = AppHost.startRouter();
        AppHost.registerRouter(router);
        service = AppHost.startDataRefreshService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.TurrisMenuDefinition.MESSAGES.switchToItem(main);
        // Runs pending main-looper work, so the switched-to fragment is attached before
        // findFragmentById looks it up.
        ShadowLooper.idleMainLooper();
        final MessagesFragment fragment = (MessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_scrollview);
        list = fragment.getView().findViewById(R.id.messages_list);
        // The list fills asynchronously, once the service has fetched the messages.
        AppHost.waitFor("messages", () -> list.getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        service.destroy();
        router.stop();
    }

    /**
     * @return the bodies of the shown rows
     */
    private List<String> rows() {
        // Measures the list 480 px wide with unbounded height, then lays it out at the measured
        // size. Every adapter position gets a bound view holder, so holder(i) is non-null for each
        // row read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        final List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            bodies.add(((TextView) holder(i).itemView.findViewById(R.id.message_item_text)).getText().toString());
        }
        return bodies;
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Gives null for a position that has no laid-out view, which is why callers run rows()
        // first.
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Drags the row to the right across the list with the finger.
     */
    private void swipeRight(View row) {
        final long time = SystemClock.uptimeMillis();
        // Vertical middle of the row, so every event of the drag lands on that row.
        final float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves from x 50 to 450 in 40 px steps, which makes eleven moves, with event times
        // advancing alongside x. The up event follows at x 450 after 500 ms.
        for (int x = 50; x <= 450; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 450, y, 0));
        // Advancing the clock by a second lets the swipe animation and the resulting adapter
        // change run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeDismissesClosableMessage() {
        // All four messages, in the order the router serves them.
        assertEquals(Arrays.asList(NEWS, "Updated packages: firewall, dnsmasq.",
                "The backup of the configuration failed.", RESTART), rows());
        // Snapshot of the sticky array taken before any dismissal, for the hash-set comparison at
        // the end.
        final Message[] before = AppHost.application().getEventBus().getStickyEvent(Message[].class);
        assertEquals("News", ((TextView) holder(0).itemView.findViewById(R.id.message_item_type_text)).getText().toString());
        // the restart message stays; a closable one goes at once
        swipeRight(holder(3).itemView);
        // The restart row at position 3 was swiped but stays, so four rows remain.
        assertEquals(4, rows().size());
        swipeRight(holder(0).itemView);
        // The count is read straight from the adapter, without a layout, to show the news row went
        // at once.
        assertEquals(3, list.getAdapter().getItemCount());
        // The dismissal reaches the router asynchronously, so the test waits until the router
        // records message "2" as displayed.
        AppHost.waitFor("display rpc", () -> router.isDisplayed("2"));

        // the next poll after the dismissal does not bring the row back
        final long dismissed = System.currentTimeMillis();
        AppHost.waitFor("next poll", () -> {
            final Message[] messages = AppHost.application().getEventBus().getStickyEvent(Message[].class);
            // Only an array stamped more than a second after the dismissal counts. That ensures it
            // comes from a poll that began after the swipe, not one already in flight.
            return messages != null && messages[0].getContainerUpdateTimestamp() > dismissed + 1000;
        });
        // Lets the bus delivery to the fragment run before rows() reads the list.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Updated packages: firewall, dnsmasq.",
                "The backup of the configuration failed.", RESTART), rows());
        // No display mark was sent for message "5" by the swipes.
        assertFalse(router.isDisplayed("5"));
        // the same messages parsed at another poll are found in a hash set
        assertTrue(new HashSet<>(Arrays.asList(before)).containsAll(Arrays.asList(
                AppHost.application().getEventBus().getStickyEvent(Message[].class))));
    }

    @Test
    public void restartMessageDetailRestartsRouter() {
        // Lays the list out so holder(3) exists.
        rows();
        // Robolectric records the started intent instead of launching the activity, so the test
        // builds MessageDetailActivity from that intent itself.
        holder(3).itemView.performClick();
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
        final MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        // Runs pending main-looper work so the detail screen shows the message text before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(RESTART, ((TextView) detail.findViewById(R.id.message_detail_text)).getText().toString());
        // the menu offers restart (id 2) and no dismiss (id 1)
        final Toolbar toolbar = detail.findViewById(R.id.message_detail_toolbar);
        assertNull(toolbar.getMenu().findItem(1));
        assertNotNull(toolbar.getMenu().findItem(2));

        // The restart item opens an AlertDialog, and its positive button confirms the restart.
        shadowOf(detail).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reboot request is asynchronous. The wait needs the count to equal exactly one, and
        // the detail screen is finishing afterwards.
        AppHost.waitFor("reboot", () -> router.getRebootCount() == 1);
        assertTrue(detail.isFinishing());
    }
}
