/*
 * Shows the router load as a time chart. The outer fragment only inflates a layout and, on first
 * creation, puts a LoadChartFragment into its placeholder. The inner chart fragment takes its data
 * from the application's EventBus. It reads the latest sticky LoadSnapshot once its activity
 * exists, then receives new snapshots while resumed, registering in onResume and unregistering in
 * onPause. Each snapshot becomes one filled series drawn against a fixed chart maximum.
 */
package cz.selteza.turris.main.routerInfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.container.LoadSnapshotFactory;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;
import cz.selteza.turris.utility.fragment.AbstractTimeChartFragment;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class RouterInfoFragmentChartLoad extends Fragment {
    private static final int LOAD_CHART_COLOR = R.color.chart_color_3;
    private static final boolean LOAD_CHART_FILLED = true;
    /**
     * Upper bound handed to the base class through prepareChartMaximum, so the axis does not
     * rescale with the data.
     */
    private static final long LOAD_CHART_MAXIMUM_VALUE = 100L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on a fresh start; after recreation the child fragment manager restores the chart
        // fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.router_info_load_chart_placeholder, new LoadChartFragment());
            fragmentTransaction.commit();
        }
        /* Prepare fragment view. */
        return inflater.inflate(R.layout.router_info_fragment_charts_load, container, false);
    }

    /**
     * Public, static and with a no-argument constructor so the framework can recreate it from
     * saved state without an outer instance.
     */
    public static class LoadChartFragment extends AbstractTimeChartFragment {
        public LoadChartFragment() {
            super();
        }

        @Override
        protected int prepareTitle() {
            return R.string.average_load;
        }

        @Subscribe
        public void handleLoadSnapshotData(LoadSnapshotFactory.LoadSnapshot loadSnapshot) {
            // Live snapshots pass true, while the initial sticky read in onActivityCreated passes
            // false; the base class decides what that flag changes.
            updateChart(prepareChartDataList(loadSnapshot), true);
        }

        @Override
        public void onResume() {
            super.onResume();
            /* Register to EventBus. */
            ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().register(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            /* Unregister from EventBus. */
            ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().unregister(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            /* Check if EventBus has some data, if so prepare data and update chart. */
            LoadSnapshotFactory.LoadSnapshot loadSnapshot =
                    ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                            getStickyEvent(LoadSnapshotFactory.LoadSnapshot.class);
            // getStickyEvent yields null when no snapshot has been posted yet, and the chart then
            // stays empty until the first live event.
            if (loadSnapshot != null) updateChart(prepareChartDataList(loadSnapshot), false);
        }

        private List<ChartData> prepareChartDataList(@NonNull LoadSnapshotFactory.LoadSnapshot loadSnapshot) {
            // Exactly one series. singletonList is immutable, so whatever receives this list
            // cannot add or remove entries.
            return Collections.singletonList(new ChartData(
                    getString(R.string.router_info_load),
                    loadSnapshot.getLoad(),
                    LOAD_CHART_COLOR,
                    LOAD_CHART_FILLED
            ));
        }

        /**
         * Axis label text: the value formatted to one decimal and inserted into the
         * chart_load_y_unit string.
         */
        protected String getYAxisFormattedValues(float value) {
            return getResources().
                    getString(R.string.chart_load_y_unit,
                              Utility.getOneDecimalFormattedNumber(value));
        }

        @Override
        protected Long prepareChartMaximum() {
            return LOAD_CHART_MAXIMUM_VALUE;
        }
    }
}
