/*
 * Time chart of receive and transmit traffic for one interface, handed to the inherited
 * updateChart as two data series. The interface name arrives in the arguments from newInstance and
 * survives recreation through the saved state. On activity creation the chart is drawn without
 * animation from the sticky NetworkSnapshotsContainer on the application's event bus. Afterwards,
 * while the fragment is resumed and registered on that bus, each new container redraws it with
 * animation. Only the snapshot stored under this fragment's interface name is used.
 */
package cz.selteza.turris.main.interfaces;

import android.os.Bundle;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.container.NetworkSnapshotFactory.NetworkSnapshot;
import cz.selteza.turris.connectors.container.NetworkSnapshotFactory.NetworkSnapshotsContainer;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;
import cz.selteza.turris.utility.fragment.AbstractChartFragment.ChartData;
import cz.selteza.turris.utility.fragment.AbstractTimeChartFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class InterfaceChartFragment extends AbstractTimeChartFragment {

    /**
     * Color resource ids for the two series; both series pass false as their filled flag.
     */
    private static final int CHART_RX_COLOR = R.color.chart_rx;
    private static final boolean CHART_RX_FILLED = false;
    private static final int CHART_TX_COLOR = R.color.chart_tx;
    private static final boolean CHART_TX_FILLED = false;

    /**
     * Same key string as in AbstractInterfaceFragment, used for both the arguments and the saved
     * state.
     */
    protected static final String INTERFACE_NAME_BUNDLE_KEY = "interface_name";
    private String interfaceName = null;

    /**
     * Constructs the fragment directly rather than through reflection, so it never returns null.
     */
    public static InterfaceChartFragment newInstance(final String interfaceName) {
        final InterfaceChartFragment f = new InterfaceChartFragment();
        final Bundle args = new Bundle();
        args.putString(INTERFACE_NAME_BUNDLE_KEY, interfaceName);
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing when the fragment is detached (getString needs an attached fragment), when the
     * name is unknown, when no container has been posted, or when the container holds no snapshot
     * for this interface. The series are passed in the order rx, then tx.
     */
    private void updateChart(final NetworkSnapshotsContainer networkSnapshotsContainer, final boolean animate) {
        if (isAdded() && (interfaceName != null) && (networkSnapshotsContainer != null)) {
            final NetworkSnapshot networkSnapshot = networkSnapshotsContainer.get(interfaceName);
            if (networkSnapshot != null) {
                // Double-brace initialisation creates an anonymous ArrayList subclass that holds a
                // reference to this fragment.
                updateChart(new ArrayList<ChartData>() {{
                    add(new ChartData(getString(R.string.interface_chart_rx), networkSnapshot.getRx(), CHART_RX_COLOR, CHART_RX_FILLED));
                    add(new ChartData(getString(R.string.interface_chart_tx), networkSnapshot.getTx(), CHART_TX_COLOR, CHART_TX_FILLED));
                }} , animate);
            }
        }
    }

    @Override
    protected String getYAxisFormattedValues(final float value) {
        return getResources().getString(R.string.chart_bitrate_y_unit, Utility.getOneDecimalFormattedNumber(value));
    }

    /**
     * Live updates pass animate as true, unlike the first draw in onActivityCreated.
     */
    @Subscribe
    public void handleNetworkSnapshotData(final NetworkSnapshotsContainer networkSnapshotsContainer) {
        updateChart(networkSnapshotsContainer, true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sticky container may be null if nothing has been posted yet; updateChart then skips
        // drawing.
        updateChart(((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().getStickyEvent(NetworkSnapshotsContainer.class), false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activity recreated state
        if (savedInstanceState != null) {
            interfaceName = savedInstanceState.getString(INTERFACE_NAME_BUNDLE_KEY);
        } else {
            final Bundle args = getArguments();
            if(args != null) {
                interfaceName = args.getString(INTERFACE_NAME_BUNDLE_KEY);
            } else {
                TurrisLog.error(getClass(), "No interface name specified in bundle!");
            }
        }
    }

    /**
     * Unregistering here, paired with registering in onResume, stops redraws while the fragment is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().register(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(INTERFACE_NAME_BUNDLE_KEY, interfaceName);
    }

    @Override
    protected int prepareTitle() {
        return R.string.chart_traffic_title;
    }

}
