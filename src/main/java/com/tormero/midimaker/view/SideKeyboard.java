/*
 * Draws a vertical piano keyboard of 60 keys (five octaves) with key 0 at the bottom, and reports
 * presses and releases to a KeyListener. A touch-down picks the key from the Y position,
 * highlights it and reports it. Moves are ignored, so the release reports that same key wherever
 * the finger lifts.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;

public class SideKeyboard extends View {
    /**
     * One octave from C upward, true for white keys, indexed by key % 12.
     */
    private static final boolean[] whiteKeyMap = {true, false, true, false, true, true, false, true, false, true, false, true};

    private int whiteKeyColor;
    private int greyTextColor;
    private int blackKeyColor;
    private int pressedBlackKeyColor;

    private Paint paint;
    /**
     * -1 means no key is held and matches no index in the draw loop.
     */
    private int pressedKey = -1;
    private Rect keyRect = new Rect();
    private KeyListener listener = null;

    public interface KeyListener {
        void onKeyPressed(int tone);
        void onKeyReleased(int tone);
    }

    public SideKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff888888);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);

        whiteKeyColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
        greyTextColor = ResourcesCompat.getColor(getResources(), R.color.grey_text, null);
        blackKeyColor = ResourcesCompat.getColor(getResources(), R.color.bg_darkest, null);
        pressedBlackKeyColor = ResourcesCompat.getColor(getResources(), R.color.bg_lighter, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // 60 keys, each keyHeight tall.
        setMeasuredDimension(w, AppConfig.keyHeight * 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        for (int i = 0; i < 60; i++) {
            if (i == pressedKey) {
                if (whiteKeyMap[i % 12]) {
                    paint.setColor(greyTextColor);
                } else {
                    paint.setColor(pressedBlackKeyColor);
                }
            } else {
                if (whiteKeyMap[i % 12]) {
                    paint.setColor(whiteKeyColor);
                } else {
                    paint.setColor(blackKeyColor);
                }
            }

            // Key i spans from keyHeight * i to keyHeight * (i + 1) above the bottom, with its
            // lowest 2 px left unpainted as a gap between keys.
            canvas.drawRect(0, getHeight() - AppConfig.keyHeight * (i + 1), getWidth(), getHeight() - AppConfig.keyHeight * i - 2, paint);

            // octave label on every C key
            if (i % 12 == 0) {
                keyRect.set(0, getHeight() - AppConfig.keyHeight * (i + 1), getWidth(), getHeight() - AppConfig.keyHeight * i);
                Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
                // Centers the text vertically: fmi.top is negative, so subtracting it puts the
                // baseline one ascent plus half the leftover space below the key's top.
                int y = keyRect.top + (keyRect.bottom - keyRect.top - fmi.bottom + fmi.top) / 2 - fmi.top;
                paint.setColor(0xffaaaaaa);
                // Key 0 is labeled C1 and key 48 is labeled C5, right-aligned 4 dp from the edge.
                canvas.drawText("C" + (i / 12 + 1), keyRect.right - 4 * getResources().getDisplayMetrics().density, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(getScrollX(), getScrollY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The row is inverted because key 0 is at the bottom; with keyHeight 40, y = 0 gives
            // key 59 and y = 2399 gives key 0.
            int index = 60 - (int) (event.getY() / AppConfig.keyHeight) - 1;
            if (listener != null) {
                listener.onKeyPressed(index);
            }
            pressedKey = index;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Both UP and CANCEL report the key stored at press time and then clear it.
            if (listener != null) {
                listener.onKeyReleased(pressedKey);
            }
            pressedKey = -1;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onKeyReleased(pressedKey);
            }
            pressedKey = -1;
            invalidate();
        }
        return true;
    }

    public void setKeyboardCallback(KeyListener listener) {
        this.listener = listener;
    }
}
