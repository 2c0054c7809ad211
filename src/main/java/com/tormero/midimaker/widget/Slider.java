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
 * Vertical slider. The thumb is as tall as thumbSize, which is 85% of the width, and travels the
 * height left over. The minimum value is at the bottom.
 */
public class Slider extends View {

    public interface SliderListener {
        void onValueChanged(Slider slider, float value);
        void onValueCommitted(Slider slider, float value);
    }

    private float maxValue = 1.0f;
    private float minValue = 0.0f;
    private float value = 0.5f;
    private int thumbSize;

    private int thumbY;
    private float touchOffset;
    private boolean dragging = false;
    private SliderListener listener = null;

    private Drawable thumbDrawable;
    private Drawable lightLineDrawable;
    private Drawable darkLineDrawable;
    private Drawable backgroundDrawable;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);

        thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_toggle, null);
        lightLineDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_line_light, null);
        darkLineDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_line_dark, null);
        backgroundDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_bg, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is recomputed on every draw. onTouchEvent hit-tests against the thumbY and
        // thumbSize from the last draw.
        thumbSize = (int)(getWidth() * .85f);
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        int rPad = (int)(6 * getResources().getDisplayMetrics().density);
        int gPad = (int)(20 * getResources().getDisplayMetrics().density);
        int lineW = (int)(3 * getResources().getDisplayMetrics().density);

        // Value per pixel of thumb travel, scaled by 100. With height 400 and width 100,
        // thumbSize is 85, so travel is 315 px; a range of 1 gives 100/315.
        float valuePerPixel = (maxValue - minValue) * 100f / (getHeight() - thumbSize);
        // minValue puts the thumb at y = height - thumbSize and maxValue puts it at 0.
        // Continuing the example, value 0.5 gives (int)(315 - 157.5) = 157.
        thumbY = (int)(getHeight() - thumbSize - (value - minValue) / valuePerPixel * 100f);
        backgroundDrawable.setBounds(rPad, pad, getWidth() - rPad, getHeight() - pad);
        backgroundDrawable.draw(canvas);
        darkLineDrawable.setBounds((getWidth() - lineW) / 2, gPad, (getWidth() + lineW) / 2, getHeight() - gPad);
        darkLineDrawable.draw(canvas);
        // The light segment runs from the thumb's centre down to the bottom margin, so it marks
        // the filled part below the thumb.
        lightLineDrawable.setBounds((getWidth() - lineW) / 2, thumbY + thumbSize / 2, (getWidth() + lineW) / 2, getHeight() - gPad);
        lightLineDrawable.draw(canvas);
        thumbDrawable.setBounds(0, thumbY, getWidth(), thumbY + thumbSize);
        thumbDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag starts only when the press lands strictly inside the thumb's vertical bounds. A
        // press elsewhere only redraws.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = Math.round(event.getY());
            if (y > thumbY && y < thumbY + thumbSize) {
                // Keeps the point of the thumb that was grabbed under the finger, so the thumb
                // does not jump to the touch point.
                touchOffset = thumbY - y;
                dragging = true;
            }
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            float y = Math.round(event.getY()) + touchOffset;
            // Moves that would put the thumb's top beyond these bounds are ignored rather than
            // clamped.
            if (y > -thumbSize && y < getHeight()) {
                float valuePerPixel = (maxValue - minValue) * 100f / (getHeight() - thumbSize);
                value = 1.0f - y * valuePerPixel / 100f;
                value += minValue;
                // Clamp so listeners never see a value outside [minValue, maxValue].
                if (value < minValue)
                    value = minValue;
                if (value > maxValue)
                    value = maxValue;
                invalidate();
                // Fires on every accepted move. onValueCommitted fires once, when the finger
                // lifts or the gesture is cancelled.
                if (listener != null)
                    listener.onValueChanged(this, value);
            }
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (listener != null)
                listener.onValueCommitted(this, value);
            invalidate();
        }
        // Every event is consumed so this view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    /**
     * Neither clamped nor reported to the listener; it only triggers a redraw.
     */
    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setSliderListener(SliderListener listener) {
        this.listener = listener;
    }

}
