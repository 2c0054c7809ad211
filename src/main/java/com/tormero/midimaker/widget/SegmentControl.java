/*
 * Draws a row of equal-width segments labelled with text or icons and lets a tap pick one of them.
 * setLabels or setIcons sets the segment count and chooses what is drawn; until one of them is
 * called, onDraw draws nothing. The selected segment is painted with the pressed drawable clipped
 * to its bounds, and a tap reports to the listener only when it changes the selection.
 */
package com.tormero.midimaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.R;

public class SegmentControl extends View {
    private Paint dividerPaint;
    private Paint textPaint;
    private String[] labels = null;
    private Drawable[] icons = null;
    private boolean useLabels = true;
    private SegmentListener listener = null;
    private Rect segmentRect = new Rect();
    /**
     * Set during onDraw; touch handling divides by the width from the last draw.
     */
    private int segmentWidth;
    private int segmentCount;

    /**
     * Public and read directly by callers; writing it directly skips the invalidate that
     * setSelectedSegment does.
     */
    public int selectedIndex;

    /**
     * Static, so all instances share these drawables. Each constructor reloads them, and each
     * onDraw sets their bounds to its own size before drawing.
     */
    private static Drawable buttonNormal;
    private static Drawable buttonPressed;

    public SegmentControl(Context context) {
        this(context, null);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonNormal = ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null);
        buttonPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null);

        dividerPaint = new Paint();
        dividerPaint.setColor(Color.BLACK);
        dividerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.line_margin));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (0 == segmentCount) return;

        int iconLen;
        // Integer division, so any leftover pixels stay at the right edge. Example: width 300,
        // height 60 and 3 segments give segmentWidth 100, text size 21 and iconLen 30, which is
        // half the smaller of segment width and height.
        segmentWidth = getWidth() / segmentCount;
        textPaint.setTextSize(0.35f * getHeight());
        if (segmentWidth > getHeight()) {
            iconLen = (int) (getHeight() * 0.5f);
        }
        else {
            iconLen = (int) (segmentWidth * 0.5f);
        }

        buttonNormal.setBounds(0, 0, getWidth(), getHeight());
        buttonPressed.setBounds(0, 0, getWidth(), getHeight());
        buttonNormal.draw(canvas);

        for (int i = 0; i < segmentCount; i++) {
            if (i == selectedIndex) {
                canvas.save();
                // Only the selected segment's slice of the full-size pressed drawable is drawn
                // over the normal one.
                canvas.clipRect(i * segmentWidth, 0, (i + 1) * segmentWidth, getHeight());
                buttonPressed.draw(canvas);
                canvas.restore();
                textPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            }
            else {
                textPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.grey_text, null));
            }
            // Dividers sit on the left edge of every segment except the first.
            if (i != 0) {
                canvas.drawLine(i * segmentWidth, 0, i * segmentWidth, getHeight(), dividerPaint);
            }

            if (useLabels) {
                if (null != labels) {
                    segmentRect.set(i * segmentWidth, 0, (i + 1) * segmentWidth, getHeight());
                    Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                    // Centres the font's top-to-bottom box vertically in the segment, then
                    // subtracts the negative top metric to reach the baseline.
                    int baseline = segmentRect.top + (segmentRect.bottom - segmentRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
                    canvas.drawText(labels[i], segmentRect.centerX(), baseline, textPaint);
                }
            }
            else {
                if (null != icons) {
                    // The icon is an iconLen square centred in its segment.
                    icons[i].setBounds(i * segmentWidth + (segmentWidth - iconLen) / 2,
                            (getHeight() - iconLen) / 2,
                            i * segmentWidth + (segmentWidth - iconLen) / 2 + iconLen,
                            (getHeight() - iconLen) / 2 + iconLen);
                    icons[i].draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: segmentWidth 100 and a tap at x 250 give index 2; a tap past the last
            // segment is clamped to it.
            int index = (int)(event.getX() / segmentWidth);
            index = Math.max(0, Math.min(segmentCount - 1, index));
            // Tapping the segment that is already selected does nothing and fires no listener.
            if (index != selectedIndex) {
                setSelectedSegment(index);
                if (null != listener) {
                    listener.onSegmentSelected(this, index);
                }
            }
        }
        // Every event is consumed, but only ACTION_DOWN selects a segment.
        return true;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        useLabels = true;
        segmentCount = labels.length;
        invalidate();
    }

    public void setIcons(int[] iconResIds) {
        icons = new Drawable[iconResIds.length];
        for (int i = 0; i < iconResIds.length; i++) {
            icons[i] = ResourcesCompat.getDrawable(getResources(), iconResIds[i], null);
        }
        segmentCount = iconResIds.length;
        useLabels = false;
        invalidate();
    }

    /**
     * Repaints without calling the listener, so a selection set from code is not reported.
     */
    public void setSelectedSegment(int index) {
        selectedIndex = index;
        invalidate();
    }

    public void setSegmentListener(SegmentListener listener) {
        this.listener = listener;
    }

    public interface SegmentListener {
        void onSegmentSelected(SegmentControl control, int index);
    }
}
