/*
 * Shows one drum part as a step grid 256 columns wide, with one BeatView child per NoteEvent in
 * the part. Each layout pass rebuilds the children from part.notes. A tap on an empty cell adds a
 * note there, a tap on a beat removes it, and a long press on a beat goes to the callback. Each
 * change to part.notes is followed by updateBars on the engine's selected note.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.SoundEngine;

import java.util.ArrayList;

public class SequenceView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {
    private ArrayList<BeatView> beatViews = new ArrayList<>();
    private Paint paint;
    public NotePart part;
    private BeatLongClickListener callback;

    public interface BeatLongClickListener {
        void onBeatLongClick(NoteEvent beat);
    }

    public SequenceView(Context context) {
        super(context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_darker, null));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout pass rebuilds all children from part.notes, so beatViews always matches
        // the notes afterwards.
        beatViews.clear();
        removeAllViews();

        // add beat views
        for (NoteEvent beat : part.notes) {
            BeatView bv = new BeatView(getContext());
            bv.beat = beat;
            bv.setOnClickListener(this);
            bv.setOnLongClickListener(this);
            addView(bv);
            beatViews.add(bv);
        }

        for (BeatView bv : beatViews) {
            // Four ticks make one grid column. For example, tick 12 occupies column 3, from 3 *
            // cellWidth to 4 * cellWidth.
            bv.layout(bv.beat.tick / 4 * AppConfig.cellWidth, 0, (bv.beat.tick / 4 + 1) * AppConfig.cellWidth, getHeight());
        }
    }

    public void refresh() {
        requestLayout();
    }

    public void setCallback(BeatLongClickListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the boundaries between the 256 columns, redrawing every fourth one in a lighter
        // grey so that groups of four cells stand out.
        for (int i = 1; i < 256; i++) {
            paint.setColor(0xff555555);
            canvas.drawLine(i * AppConfig.cellWidth, 0, i * AppConfig.cellWidth, getHeight(), paint);
            if (i % 4 == 0) {
                paint.setColor(0xff888888);
                canvas.drawLine(i * AppConfig.cellWidth, 0, i * AppConfig.cellWidth, getHeight(), paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // 16 * 16 = 256 cells wide, matching the grid drawn in onDraw; the height comes from the
        // parent.
        setMeasuredDimension(AppConfig.cellWidth * 16 * 16, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(getScrollX(), getScrollY());
        int action = event.getAction();
        // The column under the finger is converted to ticks at four per column and clamped to
        // 0..1024, so column 5 gives tick 20.
        int logicX = (int) (event.getX() / AppConfig.cellWidth);
        int x = Math.max(0, Math.min(1024, logicX * 4));
        if (action == MotionEvent.ACTION_DOWN) {
            // The new child is not laid out here; addView requests a layout, and the next onLayout
            // rebuilds and positions every child.
            BeatView bv = new BeatView(getContext());
            NoteEvent beat = new NoteEvent(x);
            part.notes.add(beat);
            SoundEngine.getInstance().selectedNote.updateBars();
            bv.beat = beat;
            bv.setOnClickListener(this);
            bv.setOnLongClickListener(this);
            addView(bv);
            beatViews.add(bv);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // The loop breaks right after removing the beat, so the list is not iterated after it
        // changes.
        for (BeatView bv : beatViews) {
            if (bv == v) {
                part.notes.remove(bv.beat);
                SoundEngine.getInstance().selectedNote.updateBars();
                beatViews.remove(bv);
                removeView(bv);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for (BeatView bv : beatViews) {
            if (bv == v) {
                if (callback != null) {
                    callback.onBeatLongClick(bv.beat);
                }
                break;
            }
        }
        return true;
    }
}
