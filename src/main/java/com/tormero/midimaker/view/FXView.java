/*
 * A two-axis touch pad: touches are clamped and turned into an x/y pair in 0..1, which goes to the
 * Callback, and onDraw maps that pair back to pixels to place a handle over crosshair lines.
 * onTouchEvent drives the flow. Down sets touching and reports the value before onTouchDown, move
 * only reports the new value, and up or cancel clears touching and calls onTouchUp. The handle is
 * drawn only while touching or in hold mode. setValue moves it without calling the callback.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.R;

public class FXView extends View {

    private Paint linePaint = new Paint();
    private float valueX;
    private float valueY;
    private Drawable handleDrawable;
    private float handleSize;
    private boolean touching;
    private Callback callback;
    private boolean holdMode;

    public FXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xff555555);
        handleDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.record_off, null);
        // The handle is a 30 dp square, and the touch mapping reserves half of it at each edge so
        // the handle never leaves the view.
        handleSize = 30 * getResources().getDisplayMetrics().density;
    }

    public void setHoldMode(boolean value) {
        holdMode = value;
    }

    public void setValue(float x, float y) {
        valueX = x;
        valueY = y;
        invalidate();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Clamps the point so the handle centre stays half a handle inside each edge, then scales the
     * remaining travel to 0..1. For example, with width 330 and handleSize 30, x is kept in
     * 15..315, and x = 165 gives (165 - 15) / 300 = 0.5.
     */
    private void updateFromTouch(float x, float y) {
        x = Math.min(Math.max(x, handleSize / 2), getWidth() - handleSize / 2);
        y = Math.min(Math.max(y, handleSize / 2), getHeight() - handleSize / 2);
        valueX = (x - handleSize / 2) / (getWidth() - handleSize);
        valueY = (y - handleSize / 2) / (getHeight() - handleSize);
        if (callback != null) callback.onValueChanged(valueX, valueY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float padding = 20 * getResources().getDisplayMetrics().density;
        canvas.drawLine(padding, getHeight() / 2.0F, getWidth() - padding, getHeight() / 2.0F, linePaint);
        canvas.drawLine(getWidth() / 2.0F, padding, getWidth() / 2.0F, getHeight() - padding, linePaint);
        if (touching || holdMode) {
            // This is the inverse of updateFromTouch: 0.5 * (330 - 30) + 15 = 165 is the handle
            // centre, and the bounds extend half a handle around it.
            int left = (int) (valueX * (getWidth() - handleSize) + handleSize / 2);
            int top = (int) (valueY * (getHeight() - handleSize) + handleSize / 2);
            handleDrawable.setBounds((int) (left - handleSize / 2), (int) (top - handleSize / 2), (int) (left + handleSize / 2), (int) (top + handleSize / 2));
            handleDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps this view receiving the whole gesture, so move and
        // up events arrive after down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            updateFromTouch(event.getX(), event.getY());
            if (callback != null) callback.onTouchDown();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateFromTouch(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (callback != null) callback.onTouchUp();
        }
        // Redraws after every event so the handle appears on down and, unless hold mode is on,
        // disappears on up.
        invalidate();
        return true;
    }

    public interface Callback {
        void onTouchDown();
        void onValueChanged(float x, float y);
        void onTouchUp();
    }
}
