/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis.
 */
public class XAxis extends AxisBase {
    /**
     * MPAndroidChart also has TOP and other positions, with TOP as its default.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    private boolean avoidFirstLastClipping;

    /**
     * Ignored: labels are always drawn at the bottom, the only position there is.
     */
    public void setPosition(XAxisPosition position) {
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    /**
     * With this set, the first and last labels are kept inside the chart's width.
     */
    public void setAvoidFirstLastClipping(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }
}
