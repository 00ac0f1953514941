package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.x PieChart: draws each entry as an arc of a circle in
 * proportion to its value, with an optional hole in the middle and the entry labels on the slices.
 */
public class PieChart extends Chart<PieData> {

    private float mRotationAngle = 270f;
    private boolean mDrawHole = true;
    private Typeface mEntryLabelTypeface;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.#");

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setEntryLabelTypeface(Typeface tf) {
        mEntryLabelTypeface = tf;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        IPieDataSet set = mData.getDataSet();
        if (set == null) {
            return;
        }

        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        if (total <= 0f) {
            return;
        }

        float radius = Math.min(content.width(), content.height()) / 2f;
        float cx = content.centerX();
        float cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = mDrawHole ? radius * 0.5f : 0f;
        float textRadius = mDrawHole ? radius * 0.75f : radius * 0.6f;

        float angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            angle += sweep;
        }

        // Draws only the solid hole, unlike MPAndroidChart, which by default also draws a
        // translucent ring around it at 55% of the radius.
        if (mDrawHole) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, mPaint);
        }

        // entry labels and values in the middle of their slices
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getValue()) / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (textRadius * Math.cos(mid));
            float y = cy + (float) (textRadius * Math.sin(mid));
            angle += sweep;

            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (!TextUtils.isEmpty(e.getLabel())) {
                mPaint.setColor(Color.WHITE);
                mPaint.setTextSize(dp(13f));
                if (mEntryLabelTypeface != null) {
                    mPaint.setTypeface(mEntryLabelTypeface);
                }
                canvas.drawText(e.getLabel(), x, y, mPaint);
                y += dp(13f);
            }
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getValue(), e, 0, mViewPortHandler)
                        : mDefaultFormat.format(e.getValue());
                mPaint.setColor(set.getValueTextColor());
                mPaint.setTextSize(dp(set.getValueTextSize()));
                mPaint.setTypeface(set.getValueTypeface());
                canvas.drawText(text, x, y, mPaint);
            }
        }
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        IPieDataSet set = mData.getDataSet();
        if (set == null) {
            return;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            if (!TextUtils.isEmpty(label)) {
                colors.add(set.getColor(i));
                labels.add(label);
            }
        }
    }
}
