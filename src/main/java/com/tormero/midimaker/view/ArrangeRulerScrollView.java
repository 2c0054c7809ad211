/*
 * Horizontal scroller for the arrange ruler. It steals touches only while AppConfig.scrollEnabled
 * is on, and it reports each scroll change to a listener as the new and old left offsets.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.tormero.midimaker.AppConfig;

public class ArrangeRulerScrollView extends HorizontalScrollView {

    private ScrollListener rulerListener = null;

    public ArrangeRulerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return AppConfig.scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (this.rulerListener != null) {
            this.rulerListener.onScrolled(l, oldl);
        }
    }

    public void setRulerScrollListener(ScrollListener listener) {
        this.rulerListener = listener;
    }

    public interface ScrollListener {
        void onScrolled(int l, int oldl);
    }

}
