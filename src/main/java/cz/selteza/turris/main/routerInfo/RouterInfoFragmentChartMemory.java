/*
 * Shows router memory as a time chart with three series: buffered, cached and free. The outer
 * fragment inflates its layout and, on first creation, places a MemoryChartFragment in the
 * placeholder. The inner fragment seeds itself from the sticky MemorySnapshot when its activity is
 * created, then follows new snapshots from the EventBus while resumed. Unlike the load and
 * temperature charts it has no fixed maximum. Instead, each MemoryInfo event moves the chart
 * maximum to the router's total memory. Axis labels divide raw values by a constant before
 * formatting.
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
import cz.selteza.turris.connectors.container.MemoryInfoFactoryData;
import cz.selteza.turris.connectors.container.MemorySnapshotFactory;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;
import cz.selteza.turris.utility.fragment.AbstractTimeChartFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class RouterInfoFragmentChartMemory extends Fragment {
    private static final int FREE_MEMORY_CHART_COLOR = R.color.chart_memory_free;
    private static final int CACHED_MEMORY_CHART_COLOR = R.color.chart_memory_cached;
    private static final int BUFFERED_MEMORY_CHART_COLOR = R.color.chart_memory_buffered;
    /**
     * Limit on X-axis labels, handed to the base class through prepareChartMaxXCount.
     */
    private static final int CHART_LABELS_MAX_X_COUNT = 3;
    private static final boolean FREE_MEMORY_CHART_FILLED = false;
    private static final boolean CACHED_MEMORY_CHART_FILLED = false;
    private static final boolean BUFFERED_MEMORY_CHART_FILLED = false;

    /**
     * Divisor applied only to axis labels, not to plotted data; for example 2500000 becomes 2.5
     * before one-decimal formatting.
     */
    private static final int KB_TO_MB_RATIO = 1000000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on a fresh start; after recreation the restored chart fragment is kept.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.router_info_memory_chart_placeholder, new MemoryChartFragment());
            fragmentTransaction.commit();
        }
        /* Prepare fragment view. */
        return inflater.inflate(R.layout.router_info_fragment_charts_memory, container, false);
    }

    /**
     * Public, static and with a no-argument constructor so the framework can recreate it after a
     * configuration change.
     */
    public static class MemoryChartFragment extends AbstractTimeChartFragment {
        public MemoryChartFragment() {
            super();
        }

        @Override
        protected int prepareTitle() {
            return R.string.memory_usage;
        }

        @Override
        protected int prepareChartMaxXCount() {
            return CHART_LABELS_MAX_X_COUNT;
        }

        @Subscribe
        public void handleMemorySnapshotData(MemorySnapshotFactory.MemorySnapshot memorySnapshot) {
            // Each live snapshot redraws all three series with the update flag true. The sticky
            // seed in onActivityCreated uses false.
            updateChart(prepareChartDataList(memorySnapshot), true);
        }

        @Subscribe
        public void handleRouterMemoryInfoData(MemoryInfoFactoryData.MemoryInfo memoryInfo) {
            if (memoryInfo != null) {
                // The cast to long drops any fractional part of the total, so 512.7 becomes 512.
                updateChartMaximum((long) memoryInfo.getTotal());
            }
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
            MemorySnapshotFactory.MemorySnapshot memorySnapshot =
                    ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                            getStickyEvent(MemorySnapshotFactory.MemorySnapshot.class);
            // null means nothing has been posted yet, and the chart then waits for the first live
            // snapshot.
            if (memorySnapshot != null) updateChart(prepareChartDataList(memorySnapshot), false);
        }

        private List<ChartData> prepareChartDataList(@NonNull MemorySnapshotFactory.MemorySnapshot memorySnapshot) {
            // Double-brace initialisation builds an anonymous ArrayList subclass. The add order
            // fixes the series order: buffered, then cached, then free.
            return new ArrayList<ChartData>() {{
                add(new ChartData(
                        getString(R.string.router_info_chart_memory_buffered),
                        memorySnapshot.getBuffered(),
                        BUFFERED_MEMORY_CHART_COLOR,
                        BUFFERED_MEMORY_CHART_FILLED
                ));
                add(new ChartData(
                        getString(R.string.router_info_chart_memory_cached),
                        memorySnapshot.getCached(),
                        CACHED_MEMORY_CHART_COLOR,
                        CACHED_MEMORY_CHART_FILLED
                ));
                add(new ChartData(
                        getString(R.string.router_info_chart_memory_free),
                        memorySnapshot.getFree(),
                        FREE_MEMORY_CHART_COLOR,
                        FREE_MEMORY_CHART_FILLED
                ));
            }};
        }

        /**
         * Divides by KB_TO_MB_RATIO, then formats to one decimal inside chart_memory_y_unit;
         * 750000000 is shown as 750.
         */
        protected String getYAxisFormattedValues(float value) {
            return getResources().
                    getString(R.string.chart_memory_y_unit,
                              Utility.getOneDecimalFormattedNumber(value / KB_TO_MB_RATIO));
        }
    }
}
