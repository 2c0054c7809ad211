/*
 * A horizontal scroll view with the scroll bar, fading edge and overscroll effect turned off,
 * which passes the new and old x offsets of each scroll change to an optional listener.
 */
package com.tormero.midimaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private HorizontalScrollListener scrollListener = null;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only horizontal positions are passed on and vertical values are dropped; with no
        // listener set, nothing happens.
        if (null != scrollListener) {
            scrollListener.onScrolled(l, oldl);
        }
    }

    public void setHorizontalScrollListener(HorizontalScrollListener listener) {
        scrollListener = listener;
    }

    public interface HorizontalScrollListener {
        void onScrolled(int scrollX, int oldScrollX);
    }
}
