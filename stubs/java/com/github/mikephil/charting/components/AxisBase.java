/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * What the X and Y axes share: their look, range and labels.
 */
public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private Float axisMinimum;
    private Float axisMaximum;
    private float spaceMin;
    private float spaceMax;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int gridColor = Color.GRAY;
    private DashPathEffect gridDashPathEffect;

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * With force, exactly count labels are spread evenly from the axis minimum to its maximum;
     * without it, count labels start at the minimum and stop one step short of the maximum.
     */
    public void setLabelCount(int count, boolean force) {
        // MPAndroidChart clamps the count to 2..25; here any count is kept, and 0 or less draws no
        // labels.
        this.labelCount = count;
        this.forceLabels = force;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    /**
     * Space in axis units added below the lowest value when no minimum is set.
     */
    public void setSpaceMin(float spaceMin) {
        this.spaceMin = spaceMin;
    }

    /**
     * Space in axis units added above the highest value when no maximum is set.
     */
    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /**
     * The axis range for data spanning dataMin to dataMax: a set minimum or maximum wins, else
     * the data bound widened by its space. An empty range is widened by one unit.
     */
    public float[] getRange(float dataMin, float dataMax) {
        float min = axisMinimum != null ? axisMinimum : dataMin - spaceMin;
        float max = axisMaximum != null ? axisMaximum : dataMax + spaceMax;
        // MPAndroidChart widens an empty range one unit each way; this raises only the maximum, so
        // data 5..5 spans 5..6 here, not 4..6.
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    /**
     * The values labels are drawn at for the given axis range.
     */
    public float[] getLabelValues(float min, float max) {
        if (labelCount <= 0) {
            return new float[0];
        }
        float[] values = new float[labelCount];
        // Unforced, MPAndroidChart picks rounded steps and its own label count; here the steps are
        // plain fractions of the range.
        int steps = forceLabels ? labelCount - 1 : labelCount;
        for (int i = 0; i < labelCount; i++) {
            values[i] = steps == 0 ? min : min + (max - min) * i / steps;
        }
        return values;
    }

    /**
     * The label the formatter gives for the value, or the plain number without a formatter.
     */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
