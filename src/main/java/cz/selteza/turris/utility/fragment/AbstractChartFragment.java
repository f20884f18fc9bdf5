/*
 * Draws one or more named series as a line chart, and subclasses supply the title and may override
 * formatting, entry mapping, axis maximum and label count. onCreateView inflates the layout and
 * stores the chart, and onActivityCreated then styles the axes, legend and description once. Data
 * arrives through updateChart, which moves to the UI thread and calls updateView to rebuild the
 * whole LineData from the given list. refreshChart animates the first data update and only redraws
 * the later ones, using chartInitialized to tell them apart.
 */
package cz.selteza.turris.utility.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import cz.selteza.turris.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractChartFragment extends Fragment {
    /**
     * Milliseconds for the x-direction reveal animation played on the first data update.
     */
    private static final int CHART_ANIMATION_DURATION = 1000;
    private static final LineDataSet.Mode CHART_LINE_MODE = LineDataSet.Mode.HORIZONTAL_BEZIER;
    private static final int CHART_LABELS_MAX_Y_COUNT = 5;
    private static final float CHART_LABELS_TEXT_SIZE = 8f;
    private static final int CHART_Y_MINIMUM_VALUE = 0;
    private static final float CHART_LINE_WIDTH = 1.2f;
    private static final int CHART_INNER_HORIZONTAL_SPACING = 20;

    private static final Paint.Align CHART_DESCRIPTION_ALIGN = Paint.Align.LEFT;
    private static final int CHART_DESCRIPTION_POSITION_X = 45;
    private static final int CHART_DESCRIPTION_POSITION_Y = 20;
    private static final float CHART_GRID_DASH_SPACING = 10f;
    private static final int CHART_LABELS_MAX_X_COUNT = 5;

    private LineChart chart;

    /**
     * False until the first refreshChart, which animates instead of redrawing and then sets it.
     */
    private boolean chartInitialized;

    /**
     * Only the right axis shows labels, because updateView ties every data set to the right axis.
     * The left axis is hidden completely.
     */
    private void initChart() {
        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.chart_labels));
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setValueFormatter(prepareYValueFormatter());
        // Forces exactly five evenly spaced labels from the minimum of 0 up to the maximum,
        // whether that maximum is fixed or auto-scaled.
        rightAxis.setLabelCount(CHART_LABELS_MAX_Y_COUNT, true);
        rightAxis.setTextSize(CHART_LABELS_TEXT_SIZE);
        rightAxis.setAxisMinimum(CHART_Y_MINIMUM_VALUE);
        rightAxis.setDrawAxisLine(false);
        // With the default null maximum nothing is set, so the top of the axis follows the data.
        updateChartMaximum(prepareChartMaximum());

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(prepareXValueFormatter());
        xAxis.setTextSize(CHART_LABELS_TEXT_SIZE);
        xAxis.setDrawGridLines(true);
        // Dash length, gap and phase are all 10, giving evenly dashed vertical grid lines.
        xAxis.enableGridDashedLine(CHART_GRID_DASH_SPACING, CHART_GRID_DASH_SPACING, CHART_GRID_DASH_SPACING);
        xAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.chart_grid_vertical));
        xAxis.setDrawAxisLine(false);
        // Pads each end of the x range by 20 x-units so that lines do not touch the chart edges.
        xAxis.setSpaceMax(CHART_INNER_HORIZONTAL_SPACING);
        xAxis.setSpaceMin(CHART_INNER_HORIZONTAL_SPACING);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.chart_labels));

        Legend legend = chart.getLegend();
        legend.setTextColor(ContextCompat.getColor(getContext(), R.color.chart_legend));

        Description description = new Description();
        description.setTextColor(ContextCompat.getColor(getContext(), R.color.chart_description));
        description.setText(getString(prepareTitle()));
        description.setTextAlign(CHART_DESCRIPTION_ALIGN);
        description.setPosition(CHART_DESCRIPTION_POSITION_X, CHART_DESCRIPTION_POSITION_Y);

        // The chart is display-only, with all touch, drag and zoom handling turned off.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDescription(description);
        chart.setDrawBorders(false);
        chart.setDrawGridBackground(false);
        // This text shows until updateView first calls setData with at least one non-empty series.
        chart.setNoDataText(getString(R.string.chart_no_data_message));
        chart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.chart_no_data_text));

        chart.invalidate();
    }

    private IAxisValueFormatter prepareXValueFormatter() {
        return (value, axis) -> getXAxisFormattedValues(value);
    }

    private IAxisValueFormatter prepareYValueFormatter() {
        // The label at 0 is left blank, so with the axis minimum of 0 the bottom label is empty.
        // For example, labels 0, 25, 50, 75, 100 show as "", 25, 50, 75, 100.
        return (value, axis) ->
        {
            if (value == 0f) {
                return "";
            } else {
                return getYAxisFormattedValues(value);
            }
        };
    }

    private void refreshChart() {
        if (chartInitialized) {
            chart.invalidate();
        } else {
            chartInitialized = true;
            chart.animateX(CHART_ANIMATION_DURATION);
        }
    }

    private void updateViewInUIThread(final List<ChartData> dataList) {
        // updateChart may be called off the main thread, but updateView changes the chart view, so
        // the work is posted to the UI thread.
        getActivity().runOnUiThread(() -> updateView(dataList));
    }

    /**
     * Default label is the raw float, e.g. 2.5 shows as "2.5"; subclasses override it to print
     * units or times.
     */
    protected String getXAxisFormattedValues(final float value) {
        return String.valueOf(value);
    }

    protected String getYAxisFormattedValues(final float value) {
        return String.valueOf(value);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the chart field is already set when initChart styles it.
        initChart();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.chart_fragment, container, false);
        chart = (LineChart) fragmentLayout.findViewById(R.id.chart_fragment_chart);
        return fragmentLayout;
    }

    /**
     * The chart stores floats, so both doubles are narrowed here.
     */
    protected Entry prepareChartEntry(final Double x, final Double y) {
        return new Entry(x.floatValue(), y.floatValue());
    }

    protected int prepareChartMaxXCount() {
        return CHART_LABELS_MAX_X_COUNT;
    }

    /**
     * Null means no fixed top for the value axis; subclasses return a value to pin it.
     */
    protected Long prepareChartMaximum() {
        return null;
    }

    protected abstract int prepareTitle();

    /**
     * Updates flagged as async are dropped while the fragment is not visible, while direct calls
     * always redraw.
     */
    protected void updateChart(final List<ChartData> data, final boolean asyncCall) {
        if (!asyncCall || isVisible()) {
            updateViewInUIThread(data);
        }
    }

    protected void updateChartMaximum(final Long chartMaximum) {
        if (chartMaximum != null) {
            chart.getAxisRight().setAxisMaximum(chartMaximum);
        }
    }

    protected void updateView(final List<ChartData> dataList) {
        // Skips the work once the fragment is detached, because the loop needs its context to
        // resolve colors.
        if (isAdded()) {
            int maxCount = 0;

            LineData lineData = new LineData();

            for (ChartData data : dataList) {
                List<Entry> seriesList = new ArrayList<>();

                // Keys are sorted ascending so the line is drawn in x order. A series with an
                // empty map adds no data set.
                ArrayList<Double> keys = new ArrayList<>(data.series.keySet());

                if (keys.size() > 0) {
                    Collections.sort(keys);
                    for (Double key : keys) {
                        Entry chartEntry = prepareChartEntry(key, data.series.get(key));
                        seriesList.add(chartEntry);
                    }

                    LineDataSet lineDataSet = new LineDataSet(seriesList, data.name);

                    int color = ContextCompat.getColor(getContext(), data.color);
                    lineDataSet.setColor(color);
                    lineDataSet.setHighlightEnabled(false);
                    lineDataSet.setDrawHighlightIndicators(false);
                    lineDataSet.setDrawCircles(false);
                    lineDataSet.setDrawValues(false);

                    lineDataSet.setMode(CHART_LINE_MODE);
                    lineDataSet.setDrawFilled(data.filled);
                    lineDataSet.setLineWidth(CHART_LINE_WIDTH);
                    lineDataSet.setFillColor(color);

                    lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    lineData.addDataSet(lineDataSet);

                    // The same LineData object is handed to the chart after each added set. If
                    // every series is empty, setData is never called and the chart keeps whatever
                    // it showed before.
                    chart.setData(lineData);

                    // maxCount becomes the largest series size, capped at prepareChartMaxXCount.
                    // With sizes 3 and 12 and a cap of 5, it becomes 3 and then 12, which is cut
                    // to 5.
                    if (data.series.size() > maxCount) {
                        maxCount = data.series.size();

                        if (maxCount > prepareChartMaxXCount()) {
                            maxCount = prepareChartMaxXCount();
                        }
                    }
                }
            }

            // Forces that many evenly spaced x labels, so short series get one label per point.
            chart.getXAxis().setLabelCount(maxCount, true);

            refreshChart();
        }
    }

    /**
     * One line series: a map from x to y that the chart reads in sorted key order, a color
     * resource id resolved in updateView, and whether the area under the line is filled.
     */
    public static class ChartData {
        private final String name;
        private final Map<Double, Double> series;
        private final int color;
        private final boolean filled;

        public ChartData(String name, Map<Double, Double> series, int color, boolean filled) {
            super();
            this.name = name;
            this.series = series;
            this.color = color;
            this.filled = filled;
        }
    }
}
