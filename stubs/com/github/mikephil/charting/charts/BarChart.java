package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.x BarChart: draws each entry as a rectangle from zero to its
 * value, with value texts, x-axis labels, y-axis labels and horizontal grid lines.
 */
public class BarChart extends Chart<BarData> {

    private static final int MAX_Y_INTERVALS = 7;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private int mBorderColor = Color.BLACK;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.#");

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * This colour is used for the axis lines drawn below, while in MPAndroidChart it colours only
     * the chart border, which is drawn only after setDrawBorders(true).
     */
    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    /** Places the bars of the data sets side by side in groups (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) {
            throw new RuntimeException("You need to set data for the chart before grouping bars.");
        }
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private String axisLabel(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return mDefaultFormat.format(value);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        List<IBarDataSet> sets = mData.getDataSets();
        float halfBar = mData.getBarWidth() / 2f;

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (IBarDataSet set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX() - halfBar);
                xMax = Math.max(xMax, e.getX() + halfBar);
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        // room above the highest bar for its value text, rounded up so the labels fall on whole
        // numbers: the lowest top reached in 3 to 7 whole steps (fewer steps on a tie)
        float yTop = (yMax - yMin) * 1.15f;
        // Steps here are always whole numbers between 3 and 7 intervals, unlike MPAndroidChart,
        // which by default derives a rounded step, possibly a fraction, from a label count of 6.
        int intervals = MAX_Y_INTERVALS;
        float yStep = (float) Math.ceil(yTop / intervals);
        for (int n = MAX_Y_INTERVALS - 1; n >= 3; n--) {
            float s = (float) Math.ceil(yTop / n);
            if (s * n <= yStep * intervals) {
                intervals = n;
                yStep = s;
            }
        }
        yMax = yMin + yStep * intervals;

        // space for the axis labels around the data area
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        if (showsLabels(mAxisLeft)) {
            content.left += mPaint.measureText(axisLabel(mAxisLeft, yMax)) + dp(mAxisLeft.getXOffset());
        }
        mPaint.setTextSize(dp(mAxisRight.getTextSize()));
        if (showsLabels(mAxisRight)) {
            content.right -= mPaint.measureText(axisLabel(mAxisRight, yMax)) + dp(mAxisRight.getXOffset());
        }
        float xLabelHeight = showsLabels(mXAxis) ? dp(mXAxis.getTextSize()) + dp(mXAxis.getYOffset()) + dp(2f) : 0f;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            content.bottom -= xLabelHeight;
        } else {
            content.top += xLabelHeight;
        }
        mViewPortHandler.getContentRect().set(content);

        float xRange = xMax - xMin;
        float yRange = yMax - yMin;
        float yZero = content.bottom - (0f - yMin) / yRange * content.height();

        // horizontal grid lines and y-axis labels
        for (int k = 0; k <= intervals; k++) {
            float value = yMin + yStep * k;
            float y = content.bottom - (value - yMin) / yRange * content.height();
            for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
                if (!axis.isEnabled()) {
                    continue;
                }
                if (axis.isDrawGridLinesEnabled()) {
                    mPaint.reset();
                    mPaint.setColor(axis.getGridColor());
                    mPaint.setStrokeWidth(dp(1f));
                    canvas.drawLine(content.left, y, content.right, y, mPaint);
                }
                if (axis.isDrawLabelsEnabled()) {
                    mPaint.reset();
                    mPaint.setAntiAlias(true);
                    mPaint.setColor(axis.getTextColor());
                    mPaint.setTextSize(dp(axis.getTextSize()));
                    boolean left = axis == mAxisLeft;
                    mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    float x = left ? content.left - dp(axis.getXOffset()) : content.right + dp(axis.getXOffset());
                    canvas.drawText(axisLabel(axis, value), x, y + dp(axis.getTextSize()) / 3f, mPaint);
                }
            }
        }

        // axis lines
        mPaint.reset();
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mBorderColor);
            canvas.drawLine(content.left, yZero, content.right, yZero, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(mBorderColor);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mPaint.setColor(mBorderColor);
            canvas.drawLine(content.right, content.top, content.right, content.bottom, mPaint);
        }

        // bars and their values
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = content.left + (e.getX() - halfBar - xMin) / xRange * content.width();
                float right = content.left + (e.getX() + halfBar - xMin) / xRange * content.width();
                float top = content.bottom - (e.getY() - yMin) / yRange * content.height();

                mPaint.reset();
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, yZero), right, Math.max(top, yZero), mPaint);

                if (set.isDrawValuesEnabled()) {
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, s, mViewPortHandler)
                            : mDefaultFormat.format(e.getY());
                    if (!TextUtils.isEmpty(text)) {
                        mPaint.setAntiAlias(true);
                        mPaint.setColor(set.getValueTextColor());
                        mPaint.setTextSize(dp(set.getValueTextSize()));
                        if (set.getValueTypeface() != null) {
                            mPaint.setTypeface(set.getValueTypeface());
                        }
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(text, (left + right) / 2f, Math.min(top, yZero) - dp(3f), mPaint);
                    }
                }
            }
        }

        // x-axis labels at whole x values, skipping some where they would overlap
        if (showsLabels(mXAxis)) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(dp(mXAxis.getTextSize()));
            mPaint.setTextAlign(Paint.Align.CENTER);

            int first = (int) Math.ceil(xMin);
            int last = (int) Math.floor(xMax);
            float widest = 0f;
            for (int x = first; x <= last; x++) {
                widest = Math.max(widest, mPaint.measureText(axisLabel(mXAxis, x)));
            }
            float unit = content.width() / xRange;
            int step = Math.max(1, (int) Math.ceil((widest + dp(4f)) / unit));

            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + dp(mXAxis.getYOffset()) + dp(mXAxis.getTextSize())
                    : content.top - dp(mXAxis.getYOffset());
            for (int x = first; x <= last; x += step) {
                canvas.drawText(axisLabel(mXAxis, x), content.left + (x - xMin) * unit, y, mPaint);
            }
        }
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (IBarDataSet set : mData.getDataSets()) {
            if (!TextUtils.isEmpty(set.getLabel())) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }
}
