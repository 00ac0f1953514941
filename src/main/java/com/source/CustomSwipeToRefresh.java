/*
 * Subclasses SwipeRefreshLayout without changing its behaviour. The two-argument constructor lets
 * a layout file inflate it with its XML attributes.
 */
package com.source;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The app's pull-to-refresh container of the main page list (id main_swipe_refresh_layout).
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public CustomSwipeToRefresh(Context context) {
        super(context);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
