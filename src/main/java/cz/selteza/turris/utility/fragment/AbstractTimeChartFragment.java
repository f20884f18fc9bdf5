/*
 * Chart whose x values arrive as absolute seconds since the epoch and whose x labels are printed
 * as local HH:mm:ss. updateView stores the current time in seconds before the parent builds
 * entries. prepareChartEntry then shifts each x by that time, and the x formatter adds it back.
 * For example, a point taken 30 seconds ago is plotted at -30 and labelled with that wall-clock
 * time.
 */
package cz.selteza.turris.utility.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.github.mikephil.charting.data.Entry;

import cz.selteza.turris.utility.Utility;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class AbstractTimeChartFragment extends AbstractChartFragment {
    /**
     * 24-hour pattern; the locale is applied per instance in onCreate.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss");

    private long currentTime;

    private DateTimeFormatter dateTimeLocaleFormatter;

    @Override
    protected String getXAxisFormattedValues(final float value) {
        // The offset is added back and converted to milliseconds for DateTime. For example, -30
        // with a current time of 1000 gives 970 s, which is 970000 ms.
        long ts = (long) value + currentTime;
        return new DateTime(ts * 1000).toString(dateTimeLocaleFormatter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context to find the current locale, so it is built in onCreate rather than
        // statically.
        dateTimeLocaleFormatter = DATE_TIME_FORMATTER.withLocale(Utility.getCurrentLocale(getContext()));
    }

    /**
     * Small relative values keep second precision after conversion to float, which absolute epoch
     * seconds would lose.
     */
    @Override
    protected Entry prepareChartEntry(final Double x, final Double y) {
        // X values are stored as seconds relative to the time of the last update
        Double newX = x - currentTime;
        return super.prepareChartEntry(newX, y);
    }

    @Override
    protected void updateView(final List<ChartData> dataList) {
        // This must be set before super.updateView, because that call builds the entries from
        // currentTime and later label formatting reads it too.
        currentTime = System.currentTimeMillis() / 1000;
        super.updateView(dataList);
    }
}
