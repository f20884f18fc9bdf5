/*
 * Checks, under Robolectric, that MainActivity's navigation drawer lists the interfaces
 * RouterStandIn reports and that choosing one fills the interface screen with that interface's
 * details. setUp starts the router, registers it and starts DataRefreshService before building the
 * activity. tearDown destroys the service before stopping the router. Small helpers read a view's
 * text, find a drawer entry by its label, trigger its click, and read the traffic chart's series
 * and single table cells. Every group of assertions waits first with AppHost.waitFor, because the
 * data reaches the views asynchronously.
 */
package cz.selteza.turris.main.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.testutil.AppHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.router.RouterStandIn;

/**
 * The interfaces of the stand-in router in the drawer and their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class InterfaceScreensTest {

    private RouterStandIn router;
    /**
     * Kept so tearDown can destroy the service that setUp started.
     */
    private ServiceController<DataRefreshService> service;
    private MainActivity activity;

    @Before
    public void setUp() {
        router = AppHost.startRouter();
        AppHost.registerRouter(router);
        service = AppHost.startDataRefreshService();
        // setup() drives the activity through create, start and resume, so its views exist when a
        // test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.destroy();
        router.stop();
    }

    private String text(int id) {
        // Casts and reads without a null check. A waiting condition that may run before the view
        // exists must therefore test findViewById first, as the bridge wait does.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PrimaryDrawerItem drawerItem(String name) {
        // Reaches into the drawer library's RecyclerView by its resource id, then walks the
        // FastAdapter's positions in order.
        RecyclerView list = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        FastAdapter<?> adapter = (FastAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IDrawerItem item = (IDrawerItem) adapter.getItem(i);
            // Only PrimaryDrawerItem entries are compared, and only by exact label text. Null is
            // returned when nothing matches, which is how the test shows that an interface is
            // absent.
            if (item instanceof PrimaryDrawerItem && name.equals(((PrimaryDrawerItem) item).getName().getText())) {
                return (PrimaryDrawerItem) item;
            }
        }
        return null;
    }

    private void open(String name) {
        PrimaryDrawerItem item = drawerItem(name);
        // Calls the item's own click listener directly, with no view and position 0, instead of
        // dispatching a touch on the drawer row.
        item.getOnDrawerItemClickListener().onItemClick(null, 0, item);
    }

    private List<LineDataSet> trafficSeries() {
        LineChart chart = (LineChart) activity.findViewById(R.id.chart_fragment_chart);
        // Yields null both while the chart view is missing and while it has no data yet, so a wait
        // can poll this until the traffic history is drawn.
        return chart == null || chart.getData() == null ? null : chart.getData().getDataSets();
    }

    private String cell(TableLayout table, int row, int column) {
        // Indexes are zero-based over the table's children, header rows included. The child at
        // that row must be a TableRow whose child at that column is a TextView.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /**
     * The drawer lists the interfaces that are up; each opens its statistics, traffic chart
     * and wifi or bridge details.
     */
    @Test
    public void drawerOpensTheScreenOfEachUpInterface() {
        // The drawer fills only after the interface list arrives, so the test waits for br-lan
        // before any of the lookups below.
        AppHost.waitFor("interfaces in the drawer", () -> drawerItem("br-lan") != null);
        assertNull("a plain interface has no icon", drawerItem("eth2").getIcon());
        assertNotNull(drawerItem("eth0"));
        // An interface that is down gets no drawer entry, so the lookup returns null.
        assertNull("eth1 is down", drawerItem("eth1"));
        assertNotNull(drawerItem("wlan0").getIcon());

        open("wlan0");
        // Name, chart data and channel can each arrive separately. Waiting for all three keeps the
        // assertions from reading the previous screen or a half-filled one.
        AppHost.waitFor("the wireless interface", () -> text(R.id.interface_info_name).equals("wlan0")
                && trafficSeries() != null && !text(R.id.interface_info_wifi_channel).isEmpty());
        assertEquals("Up", text(R.id.interface_info_state));
        assertEquals("02:00:00:00:00:10", cell((TableLayout) activity.findViewById(R.id.interface_info_addresses), 0, 1));
        assertEquals("Access point", text(R.id.interface_info_wifi_role));
        assertEquals("6", text(R.id.interface_info_wifi_channel));
        assertEquals("2437", text(R.id.interface_info_wifi_frequency));
        TableLayout clients = (TableLayout) activity.findViewById(R.id.interface_info_wifi_clients);
        // The header row plus one row per client gives three children. Row 2 is therefore the
        // second client, with its address in column 0 and the value shown next to it in column 1.
        assertEquals("a header and a row per client", 3, clients.getChildCount());
        assertEquals("02:00:00:00:01:02", cell(clients, 2, 0));
        assertEquals("-71", cell(clients, 2, 1));
        // Two series in a fixed order: received at index 0, sent at index 1.
        assertEquals(2, trafficSeries().size());
        assertEquals("Received", trafficSeries().get(0).getLabel());
        assertEquals("Sent", trafficSeries().get(1).getLabel());

        open("br-lan");
        // The bridge id view exists only in the bridge layout, so it is checked for null before
        // text() reads it.
        AppHost.waitFor("the bridge", () -> activity.findViewById(R.id.interface_info_bridge_id) != null
                && !text(R.id.interface_info_bridge_id).isEmpty());
        assertEquals("br-lan", text(R.id.interface_info_name));
        assertEquals("8000.020000000000", text(R.id.interface_info_bridge_id));
        assertEquals("Yes", text(R.id.interface_info_bridge_stp));
        // The members appear in a list's string form, bracketed and comma-separated, and eth1 is
        // included although it is down.
        assertEquals("[eth0, eth1, wlan0]", text(R.id.interface_info_bridge_bonded_interface));
        TableLayout addresses = (TableLayout) activity.findViewById(R.id.interface_info_addresses);
        // Here the addresses table has three children. Row 1 holds the IPv4 entry, with the family
        // in column 0 and the address with its prefix in column 1.
        assertEquals(3, addresses.getChildCount());
        assertEquals("IPv4", cell(addresses, 1, 0));
        assertEquals("198.51.100.1/24", cell(addresses, 1, 1));
    }
}
