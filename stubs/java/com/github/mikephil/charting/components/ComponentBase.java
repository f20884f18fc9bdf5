/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What the axes, the legend and the description share: the colour and size of their text. Text
 * size is in dp.
 */
public abstract class ComponentBase {
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // MPAndroidChart clamps text size to 6..24 dp; this keeps any value.
        this.textSize = textSize;
    }
}
