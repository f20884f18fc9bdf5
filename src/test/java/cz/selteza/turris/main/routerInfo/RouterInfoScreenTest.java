/*
 * Checks the router details screen that MainActivity opens first. It covers host name, model and
 * its icon, kernel and OS versions, uptime, load, memory, and how many series each chart draws.
 * The first test runs the whole path, with DataRefreshService fetching from RouterStandIn. The
 * second starts no service: it posts a sticky router-info container and a temperature snapshot
 * straight to the application's EventBus, to show that the temperature chart and the model icon
 * follow the board name. tearDown destroys the service only when a test started one.
 */
package cz.selteza.turris.main.routerInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData;
import cz.selteza.turris.connectors.container.TemperatureSnapshotFactory;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.testutil.AppHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.router.RouterStandIn;

/**
 * The router details screen, the initial screen of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterInfoScreenTest {

    private RouterStandIn router;
    /**
     * Set only by the test that starts the service, hence the null check in tearDown.
     */
    private ServiceController<DataRefreshService> service;

    @Before
    public void setUp() {
        router = AppHost.startRouter();
        AppHost.registerRouter(router);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        router.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * @return the number of series the chart placed in that container draws
     */
    static int series(Activity activity, int containerId) {
        LineChart chart = findChart(activity.findViewById(containerId));
        // Zero both when no chart is found and when the chart has no data yet, so a wait can poll
        // until the count rises above zero.
        return chart == null || chart.getData() == null ? 0 : chart.getData().getDataSets().size();
    }

    private static int modelIcon(Activity activity) {
        // Robolectric's shadow reports the resource id the drawable was created from, so the
        // result can be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.router_info_model_icon)).getDrawable()).getCreatedFromResId();
    }

    private static LineChart findChart(View view) {
        // Depth-first: the view itself, then each child in order. The first LineChart found wins,
        // and a plain view with no chart yields null.
        if (view instanceof LineChart) {
            return (LineChart) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            LineChart chart = findChart(((ViewGroup) view).getChildAt(i));
            if (chart != null) {
                return chart;
            }
        }
        return null;
    }

    /**
     * The screen shows the stand-in router's replies, as the connection service posts them.
     */
    @Test
    public void showsWhatTheRouterReports() {
        service = AppHost.startDataRefreshService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Chart 3 and the uptime come from separate replies, so the test waits for both.
        AppHost.waitFor("router details and charts", () -> series(activity, R.id.info_fragment_chart_3) > 0
                && !text(activity, R.id.router_info_uptime).isEmpty());

        assertEquals("standin-router", text(activity, R.id.router_info_host_name));
        assertEquals("rtrs01", text(activity, R.id.router_info_model));
        assertEquals(R.drawable.router_model_turris, modelIcon(activity));
        assertEquals("4.4.139", text(activity, R.id.router_info_kernel_version));
        assertEquals("3.10.7", text(activity, R.id.router_info_os_version));
        // the stand-in started with a day of uptime
        assertTrue(text(activity, R.id.router_info_uptime), text(activity, R.id.router_info_uptime).startsWith("1d"));
        for (int id : new int[]{R.id.router_info_load_1, R.id.router_info_load_5, R.id.router_info_load_15}) {
            // Only the format is checked: digits, a point, then exactly two decimals, as in
            // "0.25".
            assertTrue(text(activity, id), text(activity, id).matches("\\d+\\.\\d\\d"));
        }
        // Only the leading digits of the shown total are compared.
        assertTrue(text(activity, R.id.router_info_total_memory).startsWith("515116"));
        assertEquals(1, series(activity, R.id.router_info_chart_1));
        assertEquals(3, series(activity, R.id.info_fragment_chart_2));
        // the stand-in's board is a TURRIS_10: board and CPU temperature
        assertEquals(2, series(activity, R.id.info_fragment_chart_3));
    }

    /**
     * The temperature chart's series depend on the model the board name gives.
     */
    @Test
    public void temperatureSeriesFollowTheBoard() throws Exception {
        EventBus bus = AppHost.application().getEventBus();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the activity's pending startup work before anything is posted. With no service
        // running, only the events posted below reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Parsed once from a reply holding one snapshot at time 100 (board 40, CPU 60), then
        // reused for each board.
        TemperatureSnapshotFactory.TemperatureSnapshot temperatures = new TemperatureSnapshotFactory().getContainerInstance(
                AppHost.parse("<data><nethist><snapshots><snapshot><time>100</time><temperature><board>40</board>"
                        + "<cpu>60</cpu></temperature></snapshot></snapshots></nethist></data>"));
        // an Omnia charts the CPU alone; a board of no known model falls back to board and CPU
        // and shows the generic icon
        Object[][] boards = {{"omnia01", 1, R.drawable.router_model_omnia}, {"unknown-board", 2, R.drawable.router_model_generic}};
        // Each entry holds the board name, the expected number of temperature series and the
        // expected icon resource.
        for (Object[] board : boards) {
            // The sticky router info goes out first so the model is known when the temperatures
            // arrive after it.
            bus.postSticky(new RouterExtendedInfoFactoryData().getContainerInstance(
                    AppHost.parse("<data><stats><board-name>" + board[0] + "</board-name><uptime>10</uptime></stats></data>")));
            bus.post(temperatures);
            // Delivers both events on the main looper before the chart and icon are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals((String) board[0], board[1], series(activity, R.id.info_fragment_chart_3));
            assertEquals((String) board[0], board[2], modelIcon(activity));
        }
    }
}
