package cz.selteza.turris.connectors;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;
import cz.selteza.turris.connectors.container.LoadSnapshotFactory.LoadSnapshot;
import cz.selteza.turris.connectors.container.MemoryInfoFactoryData.MemoryInfo;
import cz.selteza.turris.connectors.container.MemorySnapshotFactory.MemorySnapshot;
import cz.selteza.turris.connectors.container.MessageFactoryData.Message;
import cz.selteza.turris.connectors.container.NetworkSnapshotFactory.NetworkSnapshotsContainer;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData.RouterExtendedInfo;
import cz.selteza.turris.connectors.container.TemperatureSnapshotFactory.TemperatureSnapshot;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.testutil.AppHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshServiceTest {

    private RouterStandIn router;
    private ServiceController<DataRefreshService> service;
    private EventBus eventBus;
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        router = AppHost.startRouter();
        AppHost.registerRouter(router);
        eventBus = AppHost.application().getEventBus();
        // Registration happens before any test starts the service, so no error event posted at
        // startup is missed.
        eventBus.register(this);
    }

    @After
    public void tearDown() {
        eventBus.unregister(this);
        // service stays null when a test fails before starting it.
        if (service != null) {
            service.destroy();
        }
        router.stop();
    }

    @Subscribe
    public void onError(DataRefreshService.NetconfErrorEvent event) {
        errors.add(event.getMessage());
    }

    @Test
    public void pollPostsRouterData() {
        service = AppHost.startDataRefreshService();
        // The sticky events below are read only after the connection is up, since that is when the
        // service has posted its first round.
        AppHost.waitFor("connected", AppHost::isConnected);

        assertEquals(515116, eventBus.getStickyEvent(MemoryInfo.class).getTotal(), 0);
        final RouterExtendedInfo info = eventBus.getStickyEvent(RouterExtendedInfo.class);
        assertEquals("rtrs01", info.getBoardName());
        assertEquals("standin-router", info.getHostName());
        assertEquals("4.4.139", info.getKernelVersion());
        final List<String> interfaces = new ArrayList<>();
        for (InterfaceListItem item : eventBus.getStickyEvent(InterfaceListItem[].class)) {
            interfaces.add(item.getName());
        }
        // The names must match in count and in order as posted.
        assertEquals(Arrays.asList("eth2", "eth0", "eth1", "wlan0", "br-lan"), interfaces);
        // The snapshots are only checked for content, since their values change from poll to poll.
        assertFalse(eventBus.getStickyEvent(LoadSnapshot.class).getLoad().isEmpty());
        assertFalse(eventBus.getStickyEvent(MemorySnapshot.class).getFree().isEmpty());
        assertFalse(eventBus.getStickyEvent(TemperatureSnapshot.class).getCpu().isEmpty());
        assertTrue(eventBus.getStickyEvent(NetworkSnapshotsContainer.class).containsKey("eth2"));
        final List<String> messageIds = new ArrayList<>();
        for (Message message : eventBus.getStickyEvent(Message[].class)) {
            messageIds.add(message.getId() + (message.isDisplayed() ? " displayed" : ""));
        }
        // Each id carries a " displayed" suffix when flagged, so the list checks both the order
        // and that only message 1 is marked displayed.
        assertEquals(Arrays.asList("1 displayed", "2", "3", "4", "5"), messageIds);
    }

    @Test
    public void confirmedRestartReachesRouter() {
        service = AppHost.startDataRefreshService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The restart item is enabled only while connected, so the clicks wait for the connection.
        AppHost.waitFor("connected", AppHost::isConnected);

        // the toolbar's restart item (id 2): cancelled, nothing is sent; confirmed, the reboot rpc
        shadowOf(activity).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the cancel's posted work, so the second click opens a fresh dialog that
        // getLatestDialog returns.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("reboot", () -> router.getRebootCount() > 0);
        // A count of exactly 1 proves the cancelled dialog sent nothing.
        assertEquals(1, router.getRebootCount());
        // (?s) lets .* cross line breaks in the XML request. The request must contain "reboot"
        // followed later by the maintenance namespace.
        assertTrue(router.getReceivedRequests().stream().anyMatch(rpc -> rpc.matches("(?s).*reboot.*http://www.selteza.cz/ns/router/maintain.*")));
    }

    @Test
    public void refusedConnectionIsReportedAndRetried() throws Exception {
        // Binding port 0 picks a free port. The socket closes at the end of the try, leaving a
        // port on which every connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // NETCONF_PORT is a mutable static, and the service picks up its value on a later
            // attempt, as the change below shows.
            TurrisSettings.NETCONF_PORT = closed.getLocalPort();
        }
        service = AppHost.startDataRefreshService();
        // the service tries again, paced, and gets through once the router answers
        AppHost.waitFor("two errors", () -> errors.size() >= 2);
        // Waiting 500 ms after the second error shows that no third one follows within that time,
        // so the retries are paced rather than immediate.
        Thread.sleep(500);
        assertEquals(2, errors.size());
        // The message doubles as the assertion message, so a failure shows the actual text.
        assertTrue(errors.get(0), errors.get(0).startsWith("Cannot connect to the router: "));
        TurrisSettings.NETCONF_PORT = router.getPort();
        AppHost.waitFor("connected", AppHost::isConnected);
    }
}
