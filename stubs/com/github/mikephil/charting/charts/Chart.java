package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.x Chart: a View that holds chart data and draws it, with a
 * legend and a description, or a message while it has no data.
 */
public abstract class Chart<T extends ChartData> extends View {

    protected T mData;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private float mExtraBottomOffset = 0f;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the data inside the given area. */
    protected abstract void drawData(Canvas canvas, RectF content);

    /** Fills the colours and labels the legend shows. */
    protected abstract void collectLegend(List<Integer> colors, List<String> labels);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mData == null) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(dp(12f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }

        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (mLegend.isEnabled()) {
            collectLegend(colors, labels);
        }
        float legendHeight = labels.isEmpty() ? 0f : dp(mLegend.getTextSize()) + dp(mLegend.getYOffset()) * 2;

        float bottom = getHeight() - dp(5f) - dp(mExtraBottomOffset) - legendHeight;
        RectF content = new RectF(dp(5f), dp(5f), getWidth() - dp(5f), bottom);
        mViewPortHandler.getContentRect().set(content);

        drawData(canvas, content);

        // legend: a colour box and the label of each item, in one row under the chart
        if (!labels.isEmpty()) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(dp(mLegend.getTextSize()));
            mPaint.setTextAlign(Paint.Align.LEFT);
            // Each colour box is as tall as the legend text, whereas MPAndroidChart sizes legend
            // forms by their own form size, 8 dp by default.
            float box = dp(mLegend.getTextSize());
            float x = dp(mLegend.getXOffset());
            float y = getHeight() - dp(mLegend.getYOffset());
            for (int i = 0; i < labels.size(); i++) {
                mPaint.setColor(colors.get(i));
                canvas.drawRect(x, y - box, x + box, y, mPaint);
                x += box + dp(4f);
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(labels.get(i), x, y - dp(1f), mPaint);
                x += mPaint.measureText(labels.get(i)) + dp(10f);
            }
        }

        if (mDescription != null && mDescription.isEnabled() && !TextUtils.isEmpty(mDescription.getText())) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(dp(mDescription.getTextSize()));
            mPaint.setTextAlign(mDescription.getTextAlign());
            canvas.drawText(mDescription.getText(), getWidth() - dp(mDescription.getXOffset()),
                    getHeight() - dp(mDescription.getYOffset()), mPaint);
        }
    }
}
