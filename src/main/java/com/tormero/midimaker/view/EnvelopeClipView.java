/*
 * Draws one envelope Segment inside the strip of bars it covers and lets the user drag it. The
 * filled curve and its outline come from the segment's points, with x from tick times tickWidth
 * and y from the value, where value 1 is at the top. They are repeated across the clip when the
 * segment is longer than one pattern of points. A press on the right edge zone resizes the segment
 * and a press anywhere else moves it, both in whole bars; neither may overlap a neighbouring
 * segment in the same curve. The view only changes the Segment model and asks its parent to lay
 * out again, and the owning EnvelopeCanvas places the view from startBar and barCount.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Point;
import com.tormero.midimaker.engine.Segment;

public class EnvelopeClipView extends View {
    private Paint outlinePaint;
    private Paint fillPaint;
    public Segment section;
    public EnvelopeCanvas owner;
    private float touchStartX;
    /**
     * The bar offset applied at the previous move event, relative to where the touch began.
     */
    private int lastStep;
    private boolean moveMode;
    /**
     * A press inside the rightmost 2 × edgeZone (16 density-independent pixels) resizes instead of
     * moving.
     */
    private float edgeZone = 8 * getResources().getDisplayMetrics().density;

    public EnvelopeClipView(Context context) {
        super(context);

        this.outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outlinePaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Colour indexes 0 to 3 each pick an outline colour, the same colour at low alpha for the
     * fill, and a matching background; any other index uses the style for 0.
     */
    public void setStyle(int colorIndex) {
        switch (colorIndex) {
            case 0:
                this.outlinePaint.setColor(0xffdfb783);
                this.fillPaint.setColor(0x36dfb783);
                this.setBackgroundResource(R.drawable.section_bg_1);
                break;
            case 1:
                this.outlinePaint.setColor(0xff91dc9b);
                this.fillPaint.setColor(0x3691dc9b);
                this.setBackgroundResource(R.drawable.section_bg_2);
                break;
            case 2:
                this.outlinePaint.setColor(0xffabbef8);
                this.fillPaint.setColor(0x36abbef8);
                this.setBackgroundResource(R.drawable.section_bg_3);
                break;
            case 3:
                this.outlinePaint.setColor(0xffcbd890);
                this.fillPaint.setColor(0x36cbd890);
                this.setBackgroundResource(R.drawable.section_bg_4);
                break;
            default:
                this.outlinePaint.setColor(0xffdfb783);
                this.fillPaint.setColor(0x36dfb783);
                this.setBackgroundResource(R.drawable.section_bg_1);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Needs at least one point, since get(0) throws on an empty list. The fill starts and ends
        // on a baseline, at mid-height when the curve is muted and at the bottom otherwise, so the
        // filled area closes under the curve.
        Path fillPath = new Path();
        fillPath.moveTo(
                this.section.points.get(0).tick * AppConfig.tickWidth,
                this.section.settings.mute ? getHeight() / 2 : getHeight());
        for (Point node : this.section.points) {
            fillPath.lineTo(
                    node.tick * AppConfig.tickWidth,
                    (1 - node.value) * getHeight());
        }
        fillPath.lineTo(
                this.section.points.get(this.section.points.size() - 1).tick * AppConfig.tickWidth,
                this.section.settings.mute ? getHeight() / 2 : getHeight());

        Path outlinePath = new Path();
        for (int i = 0; i < this.section.points.size(); ++i) {
            if (i == 0) {
                outlinePath.moveTo(
                        this.section.points.get(i).tick * AppConfig.tickWidth,
                        (1 - this.section.points.get(i).value) * getHeight());
            }
            else {
                outlinePath.lineTo(
                        this.section.points.get(i).tick * AppConfig.tickWidth,
                        (1 - this.section.points.get(i).value) * getHeight());
            }
        }

        int loopCount = 1;
        // The pattern is only repeated when the clip is longer than the pattern's own length in
        // bars.
        if (this.section.barCount / (float)this.section.bars > 1) {
            loopCount = this.section.barCount / this.section.bars +
                    this.section.barCount % this.section.bars;
        }

        for (int i = 0; i < loopCount; ++i) {
            canvas.save();
            // Each copy is shifted right by one pattern length, bars × barWidth.
            canvas.translate(i * this.section.bars * AppConfig.barWidth, 0);

            canvas.drawPath(fillPath, this.fillPaint);
            canvas.drawPath(outlinePath, this.outlinePaint);

            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(getScrollX(), getScrollY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Move or resize is decided once, at touch-down, and kept for the whole gesture.
            this.moveMode = event.getX() < getWidth() - this.edgeZone * 2;
            this.touchStartX = event.getX();
            this.lastStep = 0;
            // Selecting through the owner also updates the engine's selected event, so owner must
            // be set before any touch.
            this.owner.selectClip(this);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The number of whole bars dragged since touch-down; the cast truncates toward zero.
            int step = (int)((event.getX() - this.touchStartX) / AppConfig.barWidth);

            // A little trick for negative moving
            if (event.getX() - this.touchStartX < 0) {
                // Makes small leftward drags count as one bar left. For example, with barWidth 40,
                // a drag of -10 px gives (int)(-0.25) = 0, which becomes -1.
                --step;
            }

            // No change in bars since the last event, so nothing to do.
            if (step == this.lastStep) {
                return true;
            }

            if (this.moveMode) {
                // Touch x is relative to this view, which moves along with the section.
                int newStartPos = this.section.startBar + step;

                // Prevent minus start section
                if (newStartPos >= 0) {
                    // Collision detection
                    boolean isSpaceEnough = true;
                    // Blocks the move if a segment starting after the old start would begin before
                    // the new end, or if a segment starting before the old start would end after
                    // the new start.
                    for (Segment clip : this.section.settings.points) {
                        if (clip == this.section) {
                            continue;
                        }

                        if ((clip.startBar < newStartPos + this.section.barCount
                                && clip.startBar > this.section.startBar)
                                || (clip.startBar + clip.barCount > newStartPos
                                && clip.startBar < this.section.startBar)) {
                            // Not enough space
                            isSpaceEnough = false;
                            break;
                        }
                    }

                    if (isSpaceEnough) {
                        // Move the whole section
                        this.section.startBar = newStartPos;
                    }
                }
            }
            else {
                // Applies only the change since the last event. For example, barCount 2, lastStep
                // 1 and step 3 give 4 bars.
                int newLen = this.section.barCount + step - this.lastStep;

                // Do not allow empty section
                if (newLen > 0) {
                    // Collision detection
                    boolean isSpaceEnough = true;
                    // As in EnvelopeCanvas, only segments that start strictly after this one's
                    // start can block a longer length.
                    for (Segment clip : this.section.settings.points) {
                        if (clip == this.section) {
                            continue;
                        }

                        if (clip.startBar < this.section.startBar + newLen
                                && clip.startBar > this.section.startBar) {
                            // Not enough space
                            isSpaceEnough = false;
                            break;
                        }
                    }

                    if (isSpaceEnough) {
                        // Extend the length
                        this.section.barCount = newLen;
                    }
                }
            }

            // Refresh
            this.getParent().requestLayout();
            // Updated even when the change was blocked, so a later event is measured from this
            // one.
            this.lastStep = step;
        }

        return true;
    }
}
