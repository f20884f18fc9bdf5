/*
 * Fills a panel of text fields with router uptime, 1/5/15-minute load averages and memory figures.
 * onCreateView looks up every TextView, and onActivityCreated seeds them from the sticky
 * RouterExtendedInfo and MemoryInfo events on the application EventBus. onResume builds the uptime
 * formatter and load labels before registering for live events, and onPause unregisters. Incoming
 * events are forwarded to the UI thread through the activity. Each update checks isAdded() first,
 * so views are written only while the fragment is attached.
 */
package cz.selteza.turris.main.routerInfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.container.LoadAverageFactoryData;
import cz.selteza.turris.connectors.container.MemoryInfoFactoryData;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RouterInfoFragmentStatistics extends Fragment {

    /**
     * Normalising to these fields only means days are never folded into weeks or months; for
     * example 90061 seconds becomes 1 day, 1 hour, 1 minute and 1 second.
     */
    private static final PeriodType PERIOD_TYPES = PeriodType.forFields(new DurationFieldType[]{
            DurationFieldType.days(),
            DurationFieldType.hours(),
            DurationFieldType.minutes(),
            DurationFieldType.seconds()
    });

    /**
     * Formatter used to print uptime period string.
     */
    private PeriodFormatter periodFormatter;

    /**
     * Average load(TextView).
     */
    private TextView averageLoad1TextView, averageLoad5TextView, averageLoad15TextView;
    private TextView averageLoad1LabelTextView, averageLoad5LabelTextView, averageLoad15LabelTextView;

    /**
     * Memory text views.
     */
    private TextView totalMemoryTextView, freeMemoryTextView, cachedMemoryTextView, bufferedMemoryTextView;

    /**
     * Uptime(TextView).
     */
    private TextView uptimeTextView;

    /**
     * Prepares {@link #periodFormatter}.
     */
    private void preparePeriodFormatter() {
        // Each number is followed by its localized abbreviation, with a space between printed
        // fields. The strings come from resources, so this needs an attached context, which is why
        // it is built in onResume.
        periodFormatter = new PeriodFormatterBuilder()
                /* Days. */
                .appendDays()
                .appendSuffix(getString(R.string.day_abb))
                .appendSeparator(" ")
                /* Hours. */
                .appendHours()
                .appendSuffix(getString(R.string.hour_abb))
                .appendSeparator(" ")
                /* Minutes. */
                .appendMinutes()
                .appendSuffix(getString(R.string.minute_abb))
                .appendSeparator(" ")
                /* Seconds. */
                .appendSeconds()
                .appendSuffix(getString(R.string.second_abb))
                .toFormatter();
    }

    /**
     * Lint is silenced because each label is built by concatenating two resources: the
     * average_load_N string followed by the minute abbreviation.
     */
    @SuppressLint("SetTextI18n")
    private void prepareAverageLoadLabels() {
        // getString requires the fragment to be attached; when it is detached the labels are left
        // as they are.
        if (isAdded()) {
            averageLoad1LabelTextView.setText(getString(R.string.average_load_1) + getString(R.string.minute_abb));
            averageLoad5LabelTextView.setText(getString(R.string.average_load_5) + getString(R.string.minute_abb));
            averageLoad15LabelTextView.setText(getString(R.string.average_load_15) + getString(R.string.minute_abb));
        }
    }

    /**
     * Updates router information provided by thread.
     *
     * @param routerExtendedInfo Router extended information.
     */
    private void updateExtendedInfo(@NonNull RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo) {
        if (isAdded()) {
            // The formatter is first built in onResume, which runs after onActivityCreated. On
            // first creation the sticky seed therefore leaves uptime unchanged and writes only
            // load values; later live events fill it in.
            if (periodFormatter != null) {
                // Uptime goes through Double.valueOf(...).intValue(), so fractions are truncated
                // and values beyond int range clamp to Integer.MAX_VALUE. For example, 3725.9
                // gives 3725 seconds, which normalises to 1 hour, 2 minutes and 5 seconds.
                uptimeTextView.setText(periodFormatter.print(new Period(Seconds.seconds(Double.valueOf(routerExtendedInfo.getUptime()).intValue())).
                        normalizedStandard(PERIOD_TYPES)));
            }
            final LoadAverageFactoryData.LoadAverage loadAverage = routerExtendedInfo.getLoadAvg();
            // A missing load average leaves the previously shown values in place.
            if (loadAverage != null) {
                averageLoad1TextView.setText(loadAverage.getLoadAverage1());
                averageLoad5TextView.setText(loadAverage.getLoadAverage5());
                averageLoad15TextView.setText(loadAverage.getLoadAverage15());
            }
        }
    }

    /**
     * Updates router information provided by thread in UI thread.
     *
     * @param routerExtendedInfo Router extended information.
     */
    private void updateExtendedInfoInUIThread(@NonNull RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo) {
        /* Update general router information in UI thread. */
        getActivity().runOnUiThread(() -> updateExtendedInfo(routerExtendedInfo));
    }

    /**
     * Updates memory information provided by thread.
     *
     * @param memoryInfo Router memory information.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateMemoryInfo(@NonNull MemoryInfoFactoryData.MemoryInfo memoryInfo) {
        // Called through runOnUiThread, so by the time it runs the fragment may have detached;
        // isAdded guards getString and the view writes.
        if (isAdded()) {
            // Each figure is formatted to one decimal and inserted into the router_info_memory
            // string as reported, with no unit conversion in this class.
            freeMemoryTextView.setText(getString(R.string.router_info_memory,
                                                 Utility.getOneDecimalFormattedNumber(memoryInfo.getFree())));
            cachedMemoryTextView.setText(getString(R.string.router_info_memory,
                                                   Utility.getOneDecimalFormattedNumber(memoryInfo.getCached())));
            bufferedMemoryTextView.setText(getString(R.string.router_info_memory,
                                                     Utility.getOneDecimalFormattedNumber(memoryInfo.getBuffered())));
            totalMemoryTextView.setText(getString(R.string.router_info_memory,
                                                  Utility.getOneDecimalFormattedNumber(memoryInfo.getTotal())));
        }
    }

    /**
     * Updates memory information provided by thread in UI thread.
     * @param memoryInfo Router memory information.
     */
    private void updateMemoryInfoInUIThread(@NonNull MemoryInfoFactoryData.MemoryInfo memoryInfo) {
        /* Update router memory information in UI thread. */
        getActivity().runOnUiThread(() -> {
            updateMemoryInfo(memoryInfo);
        });
    }

    @Subscribe
    public void handleRouterExtendedInfoData(RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo) {
        // The null check matters for onActivityCreated, which passes the sticky value straight
        // through and gets null when nothing has been posted.
        if (routerExtendedInfo != null) updateExtendedInfoInUIThread(routerExtendedInfo);
    }

    @Subscribe
    public void handleRouterMemoryInfoData(MemoryInfoFactoryData.MemoryInfo memoryInfo) {
        // Same null guard for MemoryInfo. The actual view update is posted to the UI thread by the
        // helper.
        if (memoryInfo != null) updateMemoryInfoInUIThread(memoryInfo);
    }

    @Override
    public void onResume() {
        // The formatter and labels are prepared before registering, so an event delivered right
        // after registration finds the formatter ready.
        super.onResume();
        /* Prepare to format uptime. */
        preparePeriodFormatter();
        /* Prepare labels for every load average value. */
        prepareAverageLoadLabels();
        /* Register to EventBus. */
        ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so no updates are queued for this fragment while it is paused.
        super.onPause();
        /* Unregister from EventBus. */
        ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* Check if EventBus has some data, if so update views. */
        RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo =
                ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                        getStickyEvent(RouterExtendedInfoFactoryData.RouterExtendedInfo.class);
        // runOnUiThread runs the update immediately here because onActivityCreated is already on
        // the UI thread.
        handleRouterExtendedInfoData(routerExtendedInfo);
        /* Check if EventBus has some data, if so update views. */
        MemoryInfoFactoryData.MemoryInfo memoryInfo =
                ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                        getStickyEvent(MemoryInfoFactoryData.MemoryInfo.class);
        handleRouterMemoryInfoData(memoryInfo);
    }

    /**
     * Every field looked up here is used by the update methods without null checks, so
     * onCreateView must run before any update; the fragment lifecycle guarantees that before
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Prepare fragment view. */
        View fragmentView = inflater.inflate(R.layout.router_info_fragment_statistics, container, false);

        /* Prepare general router information views. */
        uptimeTextView = (TextView) fragmentView.findViewById(R.id.router_info_uptime);
        averageLoad1TextView = (TextView) fragmentView.findViewById(R.id.router_info_load_1);
        averageLoad5TextView = (TextView) fragmentView.findViewById(R.id.router_info_load_5);
        averageLoad15TextView = (TextView) fragmentView.findViewById(R.id.router_info_load_15);
        averageLoad1LabelTextView = (TextView) fragmentView.findViewById(R.id.router_info_load_1_label);
        averageLoad5LabelTextView = (TextView) fragmentView.findViewById(R.id.router_info_load_5_label);
        averageLoad15LabelTextView = (TextView) fragmentView.findViewById(R.id.router_info_load_15_label);

        totalMemoryTextView = (TextView) fragmentView.findViewById(R.id.router_info_total_memory);
        freeMemoryTextView = (TextView) fragmentView.findViewById(R.id.router_info_free_memory);
        cachedMemoryTextView = (TextView) fragmentView.findViewById(R.id.router_info_cached_memory);
        bufferedMemoryTextView = (TextView) fragmentView.findViewById(R.id.router_info_buffered_memory);

        return fragmentView;
    }
}
