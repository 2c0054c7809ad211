/*
 * Draws a 300-bar timeline ruler. The upper half has the bar numbers and the loop range highlight;
 * the lower half has quarter-bar marks, the two loop locators and the playhead. A tap sets the
 * loop start, the loop end or the playhead, depending on AppConfig.toolMode, then redraws and
 * notifies the callback. All loop and playhead state is read from and written to SoundEngine's
 * static fields, which the render thread also uses.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SoundEngine;

public class ArrangeRulerView extends View implements GestureDetector.OnGestureListener {

    private Drawable playheadDrawable;
    private Drawable startLocatorDrawable;
    private Drawable endLocatorDrawable;
    private Paint paint;
    private Rect textBounds = new Rect();
    private GestureDetector gestureDetector;
    private RulerCallback callback;

    public ArrangeRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        callback = null;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.line_width));
        playheadDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.playhead, null);
        startLocatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.locator_start, null);
        endLocatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.locator_end, null);
        gestureDetector = new GestureDetector(context, this);
        // Every event goes to the gesture detector. Returning true makes this view consume the
        // whole gesture, so taps reach onSingleTapUp.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Width is always 300 bars, whatever the spec says, and height takes the spec's size. With a
     * barWidth of 200, the view is 60000 px wide.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int wholeWidth = 300 * AppConfig.barWidth;
        setMeasuredDimension(wholeWidth, heightSize);
    }

    protected void onDraw(Canvas canvas) {
        int halfHeight = getHeight() / 2;

        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.bg_lightest, null));
        canvas.drawRect(0, 0, this.getWidth(), halfHeight, paint);

        // loopEnd is inclusive, hence the +1. With loopStart 2, loopEnd 3 and a barWidth of 100,
        // the red band spans x 200 to 400.
        if (SoundEngine.loopEnabled) {
            paint.setColor(ResourcesCompat.getColor(getResources(), R.color.button_red_pressed, null));
            int startX = SoundEngine.loopStart * AppConfig.barWidth;
            int endX = (SoundEngine.loopEnd + 1) * AppConfig.barWidth;
            canvas.drawRect(startX, 0, endX, halfHeight, paint);
        }

        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.bg_lighter, null));
        canvas.drawRect(0, halfHeight, getWidth(), getHeight(), paint);

        // The text is a quarter of the view height, half the height of the upper band.
        paint.setTextSize((getHeight() * 0.5f) / 2);
        for (int i = 0; i < 300; i++) {
            textBounds.set(i * AppConfig.barWidth, 0, (i + 1) * AppConfig.barWidth, halfHeight);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // fmi.top is negative, so this centres the glyph box vertically in the upper band and
            // turns it into a baseline.
            int baseline = textBounds.top +
                    ((textBounds.bottom - textBounds.top - fmi.bottom + fmi.top) / 2) - fmi.top;

            paint.setColor(0xffeeeeee);
            // Labels are 1-based and inset 14 px from the bar's left edge.
            canvas.drawText("" + (i + 1), textBounds.left + 14, baseline, paint);

            // No divider at x 0, the view's left edge.
            if (i != 0) {
                paint.setColor(0x33ffffff);
                canvas.drawLine(i * AppConfig.barWidth, 10, i * AppConfig.barWidth, this.getHeight(), paint);
            }
        }

        // TICKS_PER_BAR / 16 is 4, so each step is a quarter bar. Marks falling on bar lines are
        // skipped, and the translucent colour from the bar loop is reused.
        float slotPixels = AppConfig.barWidth / (float) (SoundEngine.TICKS_PER_BAR / 16);
        for (int i = 0; i < 300 * 4; i++) {
            if (i % 4 != 0) {
                canvas.drawLine(i * slotPixels, this.getHeight() - this.getHeight() / 4,
                        i * slotPixels, this.getHeight(), paint);
            }
        }

        paint.setColor(0xff000000);
        canvas.drawLine(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2, paint);

        // Square locator, half the view height on each side, placed just right of the loop's first
        // bar line.
        startLocatorDrawable.setBounds(SoundEngine.loopStart * AppConfig.barWidth, this.getHeight() / 2,
                SoundEngine.loopStart * AppConfig.barWidth + this.getHeight() / 2, this.getHeight());
        startLocatorDrawable.draw(canvas);

        // The end locator's right edge sits on the line after the inclusive loopEnd bar.
        endLocatorDrawable.setBounds((SoundEngine.loopEnd + 1) * AppConfig.barWidth - this.getHeight() / 2,
                this.getHeight() / 2,
                (SoundEngine.loopEnd + 1) * AppConfig.barWidth, this.getHeight());
        endLocatorDrawable.draw(canvas);

        // The playhead is drawn snapped down to a 16-tick boundary. Tick 70 gives slot 4 and x =
        // 64 * tickWidth.
        int slotIndex = SoundEngine.playheadTick / (SoundEngine.TICKS_PER_BAR / 4);
        int x = slotIndex * AppConfig.tickWidth * (SoundEngine.TICKS_PER_BAR / 4);
        playheadDrawable.setBounds(x - this.getHeight() / 4, this.getHeight() / 2,
                x + this.getHeight() / 4, this.getHeight());
        playheadDrawable.draw(canvas);
    }

    public void setCallback(RulerCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * The tapped bar is x divided by barWidth. Mode 1 moves the loop start only if it stays at or
     * before loopEnd, and mode 2 moves the loop end only if it stays at or after loopStart.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int barIndex = (int) (e.getX() / AppConfig.barWidth);
        if (AppConfig.toolMode == 1) {
            if (barIndex <= SoundEngine.loopEnd) {
                SoundEngine.loopStart = barIndex;
            }
        } else if (AppConfig.toolMode == 2) {
            if (barIndex >= SoundEngine.loopStart) {
                SoundEngine.loopEnd = barIndex;
            }
        } else {
            // let's make it bar level
            SoundEngine.playheadTick = barIndex * SoundEngine.TICKS_PER_BAR;
        }
        // Redraws first, so the new locator or playhead shows before the callback runs.
        invalidate();
        if (callback != null) {
            callback.onChanged();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface RulerCallback {
        void onChanged();
    }

}
