/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * The row of data set labels under the chart.
 */
public class Legend extends ComponentBase {
}
