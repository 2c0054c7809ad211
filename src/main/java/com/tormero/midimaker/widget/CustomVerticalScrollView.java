/*
 * A vertical scroll view with the scroll bar, fading edge and overscroll effect turned off, which
 * reports each change of vertical offset to an optional listener.
 */
package com.tormero.midimaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomVerticalScrollView extends ScrollView {
    private VerticalScrollListener scrollListener = null;

    public CustomVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Passes only the new and old y offsets and drops horizontal values; with no listener set,
        // the change is ignored.
        if (null != scrollListener) {
            scrollListener.onScrolled(t, oldt);
        }
    }

    public void setVerticalScrollListener(VerticalScrollListener listener) {
        this.scrollListener = listener;
    }

    public interface VerticalScrollListener {
        void onScrolled(int scrollY, int oldScrollY);
    }
}
