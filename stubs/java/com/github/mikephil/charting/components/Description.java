/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A text drawn on the chart, at a position in pixels or, without one, at its bottom right. Text
 * size is in dp.
 */
public class Description {
    private String text = "";
    private int textColor = Color.BLACK;
    private float textSize = 8f;
    private Paint.Align textAlign = Paint.Align.RIGHT;
    private float[] position;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(Paint.Align textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * Null until a position is set.
     */
    public float[] getPosition() {
        return position;
    }

    public void setPosition(float x, float y) {
        this.position = new float[]{x, y};
    }
}
