/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis on the left or the right of the chart.
 */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;

    /**
     * MPAndroidChart pads Y ranges 10 percent each way by default; this axis does not.
     */
    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    /**
     * Ignored: labels are always drawn outside the chart, the only position there is.
     */
    public void setPosition(YAxisLabelPosition position) {
    }
}
