/*
 * Draws a track line, a lighter fill up to the knob's centre, and a knob whose left edge maps
 * linearly from value onto the range 0 to width minus knob size. A drag starts only when the touch
 * lands on the knob, and the knob keeps the finger's offset from its edge.
 */
package com.tormero.midimaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.R;

/**
 * Horizontal slider that clamps its value to minValue..maxValue. The knob is sized from the view
 * height; onValueChanged fires while dragging and onValueCommitted on release or cancel.
 */
public class HorizontalSlider extends View {
    private float maxValue = 1;
    private float minValue = 0;
    private float value = 0.5f;
    /**
     * Knob left edge minus touch x at ACTION_DOWN, so the knob does not jump to the finger.
     */
    private float touchOffset;
    /**
     * Recomputed in every onDraw; touch hit-testing uses the position from the last draw.
     */
    private int knobPosition;
    private int knobSize;
    private boolean dragging = false;
    private SliderListener listener = null;

    private Drawable knobDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_knob, null);
    private Drawable darkLineDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_line_dark_horizon, null);
    private Drawable lightLineDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_line_light_horizon, null);
    private int lineInset = (int) (5 * getResources().getDisplayMetrics().density);
    private float knobWidthRatio = 1;
    private float knobHeightRatio = 1;
    private int lineHeight = (int) (8 * getResources().getDisplayMetrics().density);

    public HorizontalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineInset = (int) (5 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        knobSize = (int) (knobWidthRatio * getHeight());
        int knobHeight = (int) (knobHeightRatio * getHeight());
        // The factor 100 cancels out, so knobPosition = (value - minValue) * (width - knobSize) /
        // (maxValue - minValue). Example: width 300, height 40, knobSize 40, range 0 to 1 and
        // value 0.5 give 0.5 * 260 = 130.
        float valuePerPixel = 100 * (maxValue - minValue) / (getWidth() - knobSize);
        knobPosition = (int) ((value - minValue) / valuePerPixel * 100);

        // Both lines are lineHeight tall and centred vertically. The dark one spans the width less
        // lineInset at each end, and the light one ends at the knob's centre.
        darkLineDrawable.setBounds(lineInset, (getHeight() - lineHeight) / 2, getWidth() - lineInset,  getHeight() - ((getHeight() - lineHeight) / 2));
        darkLineDrawable.draw(canvas);

        lightLineDrawable.setBounds(lineInset, (getHeight() - lineHeight) / 2, knobPosition + knobSize / 2, getHeight() - ((getHeight() - lineHeight) / 2));
        lightLineDrawable.draw(canvas);

        knobDrawable.setBounds(knobPosition, (getHeight() - knobHeight) / 2, knobPosition + knobSize, getHeight() - ((getHeight() - knobHeight) / 2));
        knobDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = Math.round(event.getX());
            // The bounds are strict, so a touch on the knob's exact edge or off the knob starts no
            // drag and sets no value.
            if (touchX > knobPosition && touchX < knobPosition + knobSize) {
                touchOffset = knobPosition - touchX;
                dragging = true;
            }
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            float touchX = Math.round(event.getX()) + touchOffset;
            // A move whose knob edge falls outside -knobSize to width is ignored; any other move
            // maps back to a value, which is then clamped. Example: knob at 130 and touch down at
            // 150 give offset -20, so moving to 200 gives edge 180 and value 180 / 260 = 0.69.
            if (touchX > -knobSize && touchX < getWidth()) {
                float valuePerPixel = 100 * (maxValue - minValue) / (getWidth() - knobSize);
                value = (touchX * valuePerPixel / 100);
                value += minValue;
                if (value < minValue) value = minValue;
                if (value > maxValue) value = maxValue;
                invalidate();
                if (null != listener) {
                    listener.onValueChanged(this, value);
                }
            }
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            invalidate();
            if (null != listener) {
                listener.onValueCommitted(this, value);
            }
        }
        // Every event is consumed so that the view keeps receiving the whole gesture.
        return true;
    }

    /**
     * Stores the value without clamping and calls no listener; only touch changes are reported.
     */
    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return this.value;
    }

    public void setSliderListener(SliderListener listener) {
        this.listener = listener;
    }

    public interface SliderListener {
        void onValueChanged(HorizontalSlider slider, float value);
        void onValueCommitted(HorizontalSlider slider, float value);
    }
}
