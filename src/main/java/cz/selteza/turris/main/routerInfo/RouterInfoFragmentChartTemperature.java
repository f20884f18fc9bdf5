/*
 * Shows router temperatures as a time chart whose series depend on the router model. The outer
 * fragment places a TemperatureChartFragment into its placeholder on first creation. The inner
 * fragment seeds itself from the sticky TemperatureSnapshot and then follows EventBus updates
 * while resumed, with a fixed chart maximum. For each snapshot it reads the board name from the
 * sticky RouterExtendedInfo, maps it to a RouterType, and lets the matching
 * FirmwareTemperatureAction fill the series list. That gives board plus CPU series for the TURRIS
 * group and for unlisted or null types, and a single CPU-labelled series for the Omnia models.
 */
package cz.selteza.turris.main.routerInfo;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selteza.turris.R;
import cz.selteza.turris.RouterType;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData;
import cz.selteza.turris.connectors.container.TemperatureSnapshotFactory;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;
import cz.selteza.turris.utility.fragment.AbstractTimeChartFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class RouterInfoFragmentChartTemperature extends Fragment {
    private static final int BOARD_TEMPERATURE_CHART_COLOR = R.color.chart_temperature_board;
    private static final int CPU_TEMPERATURE_CHART_COLOR = R.color.chart_temperature_cpu;
    private static final boolean BOARD_TEMPERATURE_CHART_FILLED = false;
    private static final boolean CPU_TEMPERATURE_CHART_FILLED = false;
    /**
     * Limit on X-axis labels, returned by prepareChartMaxXCount.
     */
    private static final int CHART_LABELS_MAX_X_COUNT = 3;

    /**
     * Fixed axis ceiling returned by prepareChartMaximum.
     */
    private static final long TEMPERATURE_CHART_MAXIMUM_VALUE = 120L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on a fresh start; on recreation the restored chart fragment is kept.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.router_info_temperature_chart_placeholder, new TemperatureChartFragment());
            fragmentTransaction.commit();
        }
        /* Prepare fragment view. */
        return inflater.inflate(R.layout.router_info_fragment_charts_temperature, container, false);
    }

    /**
     * Public, static and with a no-argument constructor so the framework can recreate it from
     * saved state.
     */
    public static class TemperatureChartFragment extends AbstractTimeChartFragment {
        public TemperatureChartFragment() {
            super();
        }

        @Override
        protected int prepareTitle() {
            return R.string.temperatures;
        }

        @Override
        protected int prepareChartMaxXCount() {
            return CHART_LABELS_MAX_X_COUNT;
        }

        @Override
        protected Long prepareChartMaximum() {
            return TEMPERATURE_CHART_MAXIMUM_VALUE;
        }

        @Subscribe
        public void handleTemperatureSnapshotData(TemperatureSnapshotFactory.TemperatureSnapshot temperatureSnapshot) {
            // Every snapshot rebuilds the series from scratch, so the router type is looked up
            // again on each update.
            updateChart(prepareChartDataList(temperatureSnapshot), true);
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
            TemperatureSnapshotFactory.TemperatureSnapshot temperatureSnapshot =
                    ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                            getStickyEvent(TemperatureSnapshotFactory.TemperatureSnapshot.class);
            // Without a posted snapshot the chart stays empty until the first live event.
            if (temperatureSnapshot != null) updateChart(prepareChartDataList(temperatureSnapshot), false);
        }

        private List<ChartData> prepareChartDataList(@NonNull TemperatureSnapshotFactory.TemperatureSnapshot temperatureSnapshot) {
            List<ChartData> chartDataList = new ArrayList<>();
            // A sticky RouterExtendedInfo must already have been posted, since its board name is
            // read without a null check. A type that the board name does not resolve to is handled
            // by getActionForRouterType.
            RouterType routerType = RouterType.getRouterTypeForModelId(((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                    getStickyEvent(RouterExtendedInfoFactoryData.RouterExtendedInfo.class).getBoardName());
            // The action appends to the list passed in, so the returned list holds exactly the
            // series it added, in its order.
            FirmwareTemperatureAction.getActionForRouterType(routerType).doFirmwareAction(getActivity(), chartDataList, temperatureSnapshot);
            return chartDataList;
        }

        /**
         * Axis label: the value formatted to one decimal inside chart_temperature_y_unit, with no
         * unit conversion.
         */
        protected String getYAxisFormattedValues(float value) {
            return getResources().
                    getString(R.string.chart_temperature_y_unit,
                              Utility.getOneDecimalFormattedNumber(value));
        }

        /**
         * Each constant pairs a lambda that fills the series list with the router types it serves.
         * The lambdas read the outer class's colour and fill constants and resolve labels through
         * the passed Activity.
         */
        private enum FirmwareTemperatureAction {
            /**
             * Two series, board first and CPU second, each drawn unfilled in its own colour.
             */
            TURRIS((turrisActivity, chartDataList, temperatureSnapshot) -> {
                chartDataList.add(new ChartData(
                        turrisActivity.getString(R.string.router_info_chart_temperature_board),
                        temperatureSnapshot.getBoard(),
                        BOARD_TEMPERATURE_CHART_COLOR,
                        BOARD_TEMPERATURE_CHART_FILLED
                ));
                chartDataList.add(new ChartData(
                        turrisActivity.getString(R.string.router_info_chart_temperature_cpu),
                        temperatureSnapshot.getCpu(),
                        CPU_TEMPERATURE_CHART_COLOR,
                        CPU_TEMPERATURE_CHART_FILLED
                ));
            }, RouterType.TURRIS_10, RouterType.TURRIS_11),
            OMNIA((omniaActivity, chartDataList, temperatureSnapshot) -> {
                Map<Double, Double> yValues = temperatureSnapshot.getBoard();
                Map<Double, Double> yCPUValues = temperatureSnapshot.getCpu();
                /* Prefer CPU values, unless they contain zeros while board values do not. */
                if (yCPUValues.containsValue(0.0)) {
                    // When both maps contain 0.0 the CPU map is used. For example, CPU {1: 0.0, 2:
                    // 45.0} with board {1: 38.0, 2: 39.0} keeps the board map, but a board map
                    // that also holds a 0.0 switches to CPU. containsValue relies on
                    // Double.equals, so -0.0 does not count as zero.
                    if (yValues.containsValue(0.0))
                        yValues = yCPUValues;
                } else {
                    yValues = yCPUValues;
                }
                // The chosen map is always labelled and coloured as CPU, even when the board
                // values were kept.
                chartDataList.add(new ChartData(
                        omniaActivity.getString(R.string.router_info_chart_temperature_cpu),
                        yValues,
                        CPU_TEMPERATURE_CHART_COLOR,
                        CPU_TEMPERATURE_CHART_FILLED
                ));
            }, RouterType.TURRIS_OMNIA_01,
                    RouterType.TURRIS_OMNIA_01_1G, RouterType.TURRIS_OMNIA_01_2G, RouterType.TURRIS_OMNIA_01_1G_NW);

            /**
             * Used when the router type is null or listed by no constant.
             */
            private static FirmwareTemperatureAction FALLBACK_VARIANT = TURRIS;

            @FunctionalInterface
            private interface TemperatureDataAction {
                /**
                 * The receiver fills chartDataList in place; nothing is returned.
                 */
                void doAction(Activity context, List<ChartData> chartDataList, TemperatureSnapshotFactory.TemperatureSnapshot temperatureSnapshot);
            }

            private final TemperatureDataAction dataAction;
            private final RouterType[] routerTypes;

            /**
             * The varargs array is stored as given and is only read by getActionForRouterType.
             */
            FirmwareTemperatureAction(TemperatureDataAction dataAction, RouterType... routerTypes) {
                this.dataAction = dataAction;
                this.routerTypes = routerTypes;
            }

            private void doFirmwareAction(Activity context,
                                          List<ChartData> chartDataList,
                                          TemperatureSnapshotFactory.TemperatureSnapshot temperatureSnapshot) {
                dataAction.doAction(context, chartDataList, temperatureSnapshot);
            }

            /**
             * Constants are checked in declaration order and the first one listing the type wins,
             * so a type listed twice resolves to TURRIS. For example, TURRIS_OMNIA_01_2G is not in
             * TURRIS's list but is in OMNIA's, so OMNIA is returned. A null type matches nothing
             * and reaches the fallback.
             */
            private static FirmwareTemperatureAction getActionForRouterType(RouterType routerType) {
                for (FirmwareTemperatureAction temperatureAction : FirmwareTemperatureAction.values()) {
                    if (routerType != null && Arrays.asList(temperatureAction.routerTypes).contains(routerType)) {
                        return temperatureAction;
                    }
                }
                return FALLBACK_VARIANT;
            }
        }
    }
}
