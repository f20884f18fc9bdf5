/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a small
 * working replacement written for this project, holding only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A View that keeps the data sets it is given and draws them plainly: one polyline per data set
 * in its colour (shaded below when filled), the labels of the axes that draw labels, the legend,
 * the description, and the no-data text while it has no data. It takes no touch input.
 */
public class LineChart extends View {
    private static final float PADDING_DP = 4f;
    private static final float NO_DATA_TEXT_SIZE_DP = 12f;
    /**
     * A fixed fill alpha; MPAndroidChart's data sets default to 85 and let callers set it.
     */
    private static final int FILL_ALPHA = 0x40;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private LineData data;
    private String noDataText = "No chart data available.";
    /**
     * MPAndroidChart's default no-data text colour is an orange, not dark grey.
     */
    private int noDataTextColor = Color.DKGRAY;
    private boolean drawBorders;
    /**
     * On by default here, while MPAndroidChart leaves the grid background off until it is enabled.
     */
    private boolean drawGridBackground = true;
    /**
     * Share of each data set drawn, from left; animateX runs it from 0 to 1.
     */
    private float phaseX = 1f;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * A null description makes onDraw throw here, while MPAndroidChart skips a null description.
     */
    public void setDescription(Description description) {
        this.description = description;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setNoDataTextColor(int noDataTextColor) {
        this.noDataTextColor = noDataTextColor;
    }

    /**
     * Ignored, like the two setters below: the chart takes no touch input.
     */
    public void setTouchEnabled(boolean touchEnabled) {
    }

    public void setDragEnabled(boolean dragEnabled) {
    }

    public void setScaleEnabled(boolean scaleEnabled) {
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    /**
     * Draws the data sets growing from left to right over the given time.
     */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            phaseX = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Lowest and highest X (side null) or Y of the data sets on that side; 0 and 0 without any.
     */
    private float[] dataBounds(YAxis.AxisDependency side) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            if (side == null || set.getAxisDependency() == side) {
                for (Entry entry : set.getValues()) {
                    float value = side == null ? entry.getX() : entry.getY();
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        return min > max ? new float[]{0f, 0f} : new float[]{min, max};
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Where the value of the given range lies across the area, in pixels.
     */
    private static float xPixel(RectF area, float[] range, float value) {
        return area.left + (value - range[0]) / (range[1] - range[0]) * area.width();
    }

    /**
     * Where the value of the given range lies up the area, in pixels.
     */
    private static float yPixel(RectF area, float[] range, float value) {
        return area.bottom - (value - range[0]) / (range[1] - range[0]) * area.height();
    }

    private void setTextPaint(int color, float sizeDp, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setTextSize(px(sizeDp));
        paint.setTextAlign(align);
    }

    private float labelsWidth(YAxis axis, float[] range) {
        if (!axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        setTextPaint(axis.getTextColor(), axis.getTextSize(), Paint.Align.LEFT);
        float width = 0f;
        for (float value : axis.getLabelValues(range[0], range[1])) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(value)));
        }
        return width + px(PADDING_DP);
    }

    private void drawGridLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(axis.getGridColor());
        paint.setPathEffect(axis.getGridDashPathEffect());
        canvas.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null);
    }

    private void drawXAxis(Canvas canvas, RectF area, float[] range) {
        for (float value : xAxis.getLabelValues(range[0], range[1])) {
            float x = xPixel(area, range, value);
            if (xAxis.isDrawGridLinesEnabled()) {
                drawGridLine(canvas, xAxis, x, area.top, x, area.bottom);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                String label = xAxis.getFormattedLabel(value);
                setTextPaint(xAxis.getTextColor(), xAxis.getTextSize(), Paint.Align.CENTER);
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = paint.measureText(label) / 2;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(label, x, area.bottom + paint.getTextSize() * 1.2f, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getTextColor());
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF area, float[] range) {
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float edge = left ? area.left : area.right;
        float gap = px(PADDING_DP) / 2;
        for (float value : axis.getLabelValues(range[0], range[1])) {
            float y = yPixel(area, range, value);
            if (axis.isDrawGridLinesEnabled()) {
                drawGridLine(canvas, axis, area.left, y, area.right, y);
            }
            if (axis.isDrawLabelsEnabled()) {
                setTextPaint(axis.getTextColor(), axis.getTextSize(), left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.getFormattedLabel(value), edge + (left ? -gap : gap), y + paint.getTextSize() / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getTextColor());
            canvas.drawLine(edge, area.top, edge, area.bottom, paint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, RectF area, float[] xRange, float[] yRange) {
        int count = (int) Math.ceil(set.getValues().size() * phaseX);
        if (count == 0) {
            return;
        }
        Path line = new Path();
        float firstX = 0f;
        float lastX = 0f;
        for (int i = 0; i < count; i++) {
            Entry entry = set.getValues().get(i);
            lastX = xPixel(area, xRange, entry.getX());
            float y = yPixel(area, yRange, entry.getY());
            if (i == 0) {
                firstX = lastX;
                line.moveTo(lastX, y);
            } else {
                line.lineTo(lastX, y);
            }
        }
        if (set.isDrawFilled()) {
            Path fill = new Path(line);
            fill.lineTo(lastX, area.bottom);
            fill.lineTo(firstX, area.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(FILL_ALPHA);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
    }

    private void drawLegend(Canvas canvas, float x, float baseline) {
        for (LineDataSet set : data.getDataSets()) {
            setTextPaint(set.getColor(), legend.getTextSize(), Paint.Align.LEFT);
            float size = paint.getTextSize();
            canvas.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + size, baseline, paint);
            x += size * 2 + paint.measureText(set.getLabel());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = px(PADDING_DP);
        if (data == null) {
            setTextPaint(noDataTextColor, NO_DATA_TEXT_SIZE_DP, Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] xBounds = dataBounds(null);
        float[] xRange = xAxis.getRange(xBounds[0], xBounds[1]);
        float[] leftBounds = dataBounds(YAxis.AxisDependency.LEFT);
        float[] leftRange = axisLeft.getRange(leftBounds[0], leftBounds[1]);
        float[] rightBounds = dataBounds(YAxis.AxisDependency.RIGHT);
        float[] rightRange = axisRight.getRange(rightBounds[0], rightBounds[1]);
        float xLabels = xAxis.isDrawLabelsEnabled() ? px(xAxis.getTextSize()) * 1.5f : 0f;
        float legendHeight = px(legend.getTextSize()) * 1.5f;
        RectF area = new RectF(pad + labelsWidth(axisLeft, leftRange), pad,
                getWidth() - pad - labelsWidth(axisRight, rightRange), getHeight() - pad - legendHeight - xLabels);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        drawXAxis(canvas, area, xRange);
        drawYAxis(canvas, axisLeft, area, leftRange);
        drawYAxis(canvas, axisRight, area, rightRange);
        for (LineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set, area, xRange,
                    set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(Color.BLACK);
            canvas.drawRect(area, paint);
        }
        drawLegend(canvas, pad, getHeight() - pad);

        float[] position = description.getPosition();
        setTextPaint(description.getTextColor(), description.getTextSize(), description.getTextAlign());
        canvas.drawText(description.getText(), position != null ? position[0] : getWidth() - pad,
                position != null ? position[1] : getHeight() - pad - legendHeight, paint);
    }
}
