/*
 * Shows one instrument's automation envelope as a strip 300 bars wide, with one EnvelopeClipView
 * per Segment in the track's curve. Pressing empty space creates a one-bar Segment at that bar,
 * adds it to the curve's list and selects it; dragging then stretches it to the right unless
 * another segment starts in the way. Selection is shared with the rest of the app through
 * SoundEngine.selectedEvent, and an EditingLayer is laid over the selected clip. track and
 * canvasGroup are public fields that must be set before the first touch or selection. rebuildClips
 * recreates all views from the model, for example after a different track is assigned.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Envelope;
import com.tormero.midimaker.engine.Point;
import com.tormero.midimaker.engine.Segment;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;

import java.util.ArrayList;

public class EnvelopeCanvas extends ViewGroup {
    public Instrument track;
    private ArrayList<EnvelopeClipView> clipViews;
    private EnvelopeClipView selectedClip;
    public EditingLayer editingLayer;
    public CanvasGroup canvasGroup;
    /**
     * Static, so every canvas shares one paint; each new canvas sets its stroke width again.
     */
    private static Paint gridPaint;
    private boolean copyFromLast;
    /**
     * The bar under the previous touch event; move events on the same bar are skipped.
     */
    private int lastTouchStep = -1;

    public EnvelopeCanvas(Context context) {
        super(context);

        // Init grid paint
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(
                getResources().getDimension(R.dimen.line_width));

        this.clipViews = new ArrayList<>();
        this.editingLayer = new EditingLayer(getContext());
        this.addView(this.editingLayer);
        setBackgroundColor(ResourcesCompat.getColor(
                getResources(), R.color.bg_darkest, null));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getResources().getDimensionPixelSize(R.dimen.envelope_row_height);
        // Ignores the parent's measure specs: the width is always 300 bars and the height is the
        // fixed envelope row height.
        this.setMeasuredDimension(300 * AppConfig.barWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each clip spans its bars plus a 2 px offset. For example, with barWidth 40, startBar 3
        // and barCount 2, the clip runs from x 122 to 202.
        for (EnvelopeClipView view : this.clipViews) {
            view.layout(
                    2 + view.section.startBar * AppConfig.barWidth,
                    0,
                    2 + (view.section.startBar + view.section.barCount) * AppConfig.barWidth,
                    getHeight());
        }

        if (this.selectedClip != null) {
            // Brought to the front so it draws over the selected clip, which was added after it.
            this.editingLayer.bringToFront();
            this.editingLayer.layout(
                    2 + this.selectedClip.section.startBar * AppConfig.barWidth,
                    0,
                    2 + (this.selectedClip.section.startBar +
                            this.selectedClip.section.barCount) * AppConfig.barWidth,
                    getHeight());
        }
        else {
            // With nothing selected, the layer shrinks to zero size and so draws nothing.
            this.editingLayer.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Grid (grey lines)
        gridPaint.setColor(0x33ffffff);
        // Starts at 1, so there is no line at the left edge; this gives 299 lines, one at each bar
        // boundary.
        for (int i = 1; i < 300; ++i) {
            canvas.drawLine(i * AppConfig.barWidth, 0,
                    i * AppConfig.barWidth, getHeight(), gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Adds the scroll offset so x is in content coordinates, and the bar index stays correct
        // while scrolled.
        event.offsetLocation(getScrollX(), getScrollY());

        // Clamped to 0..299. For example, with barWidth 40, x 130 gives bar 3 and x -5 gives bar
        // 0.
        int step = Math.max(0, Math.min(300 - 1, (int)(event.getX() / AppConfig.barWidth)));

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Add a new envelope section
            EnvelopeClipView view = new EnvelopeClipView(getContext());
            view.setStyle(this.track.colorIndex);

            // Add section model
            Segment section = new Segment(step, 1);
            section.instrument = track;
            section.settings = track.getCurve();
            // The curve's points list holds Segment objects, not single points, and the new
            // segment is added to the model right away.
            this.track.getCurve().points.add(section);

            view.section = section;
            view.owner = this;

            // When copying is on and a segment is selected, the new segment gets copies of that
            // segment's points, and its length then follows only the drag; otherwise it starts
            // from default points.
            if (AppConfig.copyOnCreate && SoundEngine.getInstance().selectedEvent != null) {
                // Copy from last envelope section
                Segment lastSection = SoundEngine.getInstance().selectedEvent;
                for (Point node : lastSection.points) {
                    section.points.add(new Point(node.tick, node.value));
                }
                section.updateBars();
                copyFromLast = true;
            }
            else {
                // Create default envelope section
                section.resetPoints();
                copyFromLast = false;
            }

            this.addView(view);
            this.clipViews.add(view);
            // Selecting also makes this the clip that the move events below resize.
            this.selectClip(view);

            lastTouchStep = step;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Move events stay on the same bar or arrive with no selection are ignored.
            if (this.selectedClip == null || step == lastTouchStep) {
                return true;
            }

            // Length runs from the clip's first bar to the touched bar, inclusive. For example,
            // startBar 5 and step 8 give 4 bars.
            int newLen = step - this.selectedClip.section.startBar + 1;

            // Dragging left of the clip's start does not shrink it below one bar; the event is
            // only recorded.
            if (newLen <= 0) {
                lastTouchStep = step;
                return true;
            }

            // Collision detection
            boolean isSpaceEnough = true;
            for (Segment clip : this.track.getCurve().points) {
                if (clip == this.selectedClip.section) {
                    continue;
                }

                // Only segments that start strictly after this one's start and before its new end
                // block the resize; segments that start before it are not checked.
                if (clip.startBar < this.selectedClip.section.startBar + newLen
                        && clip.startBar > this.selectedClip.section.startBar) {
                    isSpaceEnough = false;
                    break;
                }
            }

            if (isSpaceEnough) {
                // Change the length
                this.selectedClip.section.barCount = newLen;

                // Default points are rebuilt for the new length each time, but copied points are
                // kept as they are.
                if (!copyFromLast) {
                    this.selectedClip.section.resetPoints();
                    this.selectedClip.section.updateBars();
                }

                // Refresh
                this.requestLayout();
            }

            // Recorded even when the resize was blocked, so the same bar is not checked again.
            lastTouchStep = step;
        }

        return true;
    }

    /**
     * Refreshes the canvas group before switching, then publishes the segment as the engine's
     * selected event and clears any selected note. The layout request moves the editing layer onto
     * the new clip.
     */
    public void selectClip(EnvelopeClipView clip) {
        this.canvasGroup.refresh();

        this.selectedClip = clip;
        SoundEngine.getInstance().selectedEvent = clip.section;
        SoundEngine.getInstance().selectedNote = null;
        this.canvasGroup.fireScrollEnd();
        this.requestLayout();
    }

    /**
     * Also clears the engine's selected event, which other views read to decide what to draw.
     */
    public void clearSelection() {
        this.selectedClip = null;
        SoundEngine.getInstance().selectedEvent = null;
        this.requestLayout();
    }

    public void rebuildClips() {
        Envelope env = this.track.getCurve();

        // Removing all views also removes the editing layer, so a new one is created and added
        // before the clips.
        this.removeAllViews();
        this.clipViews.clear();

        // Reinit editing layer
        this.editingLayer = new EditingLayer(getContext());
        this.addView(this.editingLayer);

        for (Segment section : env.points) {
            EnvelopeClipView view = new EnvelopeClipView(getContext());
            view.setStyle(this.track.colorIndex);
            view.section = section;
            view.owner = this;

            this.addView(view);
            this.clipViews.add(view);
        }
    }

    /**
     * Removes the segment from the track's curve and its view, then clears the selection. The loop
     * returns right after the removal, so the list is not changed mid-iteration. Returns false and
     * changes nothing when no view shows the segment.
     */
    public boolean removeClip(Segment section) {
        for (EnvelopeClipView view : this.clipViews) {
            if (view.section == section) {
                // Remove the data
                this.track.getCurve().points.remove(section);

                // Remove the view
                this.clipViews.remove(view);
                this.removeView(view);

                clearSelection();

                return true;
            }
        }

        return false;
    }

    /**
     * Reapplies the track's colour to every clip, for use after the track's colorIndex changes.
     */
    public void restyleClips() {
        for (EnvelopeClipView view : clipViews) {
            view.setStyle(track.colorIndex);
        }
    }
}
