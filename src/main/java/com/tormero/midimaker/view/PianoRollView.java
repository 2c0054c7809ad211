/*
 * A scrollable piano-roll editor for the MidiTrack currently selected in SoundEngine. It draws a
 * cell grid with 60 key rows and places one NoteView per note by tick and key. A touch on empty
 * grid adds a one-cell note to the track and to the view list together, and a following drag
 * lengthens it. Tapping a note deletes it and silences its key, and a long press passes the note
 * to the NoteLongClickListener. Every edit to midi.notes is followed by midi.updateBars().
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;

import java.util.ArrayList;

public class PianoRollView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

    private Paint gridPaint;

    private ArrayList<NoteView> noteViews;
    private int dragStartPos = -1;
    private NoteView dragView;
    private NoteLongClickListener callback;

    public PianoRollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteViews = new ArrayList<>();
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_darker, null));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (NoteView nv : noteViews) {
            // One cell is 4 / gridZoom ticks, so a tick is cellWidth * gridZoom / 4 px.
            int startPos = nv.note.startTick * AppConfig.cellWidth * AppConfig.gridZoom / 4;
            int endPos = (nv.note.startTick + nv.note.duration) * AppConfig.cellWidth * AppConfig.gridZoom / 4;
            // Row 0 is key 107 and each lower row is one key lower, so the 60 rows cover keys 107
            // down to 48. Key 100, for example, takes pixels 7 to 8 times keyHeight.
            nv.layout(startPos, (107 - nv.note.key) * AppConfig.keyHeight, endPos, (108 - nv.note.key) * AppConfig.keyHeight);
        }
    }

    public void reloadNotes() {
        noteViews.clear();
        removeAllViews();
        // Discards existing views and builds one per note of the selected section, so the
        // selection must already be a MidiTrack.
        MidiTrack midi = (MidiTrack)SoundEngine.getInstance().selectedNote;
        for (Note note : midi.notes) {
            NoteView nv = new NoteView(getContext());
            nv.note = note;
            nv.setOnClickListener(this);
            nv.setOnLongClickListener(this);
            addView(nv);
            noteViews.add(nv);
        }
        requestLayout();
    }

    public void setCallback(NoteLongClickListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws vertical lines between all cells, then draws every 4th line again in a lighter
        // grey to mark groups of four cells.
        for (int i=1; i<AppConfig.gridZoom * 16 * 64; i++) {
            gridPaint.setColor(0xff555555);
            canvas.drawLine(i * AppConfig.cellWidth, 0, i * AppConfig.cellWidth, getHeight(), gridPaint);
            if (i % 4 == 0) {
                gridPaint.setColor(0xff888888);
                canvas.drawLine(i * AppConfig.cellWidth, 0, i * AppConfig.cellWidth, getHeight(), gridPaint);
            }
        }
        gridPaint.setColor(0xff444444);
        for (int i=1; i<60; i++) {
            canvas.drawLine(0, i * AppConfig.keyHeight, getWidth(), i * AppConfig.keyHeight, gridPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width is gridZoom * 64 groups of 16 cells, and the height is 60 key rows.
        // The parent's measure specs are ignored.
        int row = 60;
        int column = AppConfig.gridZoom * 64;
        setMeasuredDimension(column * (AppConfig.cellWidth * 16), row * AppConfig.keyHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifts the event into content coordinates so that a scrolled view still maps touches to
        // the correct cell.
        event.offsetLocation(getScrollX(), getScrollY());
        MidiTrack midi = (MidiTrack)SoundEngine.getInstance().selectedNote;
        int action = event.getAction();
        // Turns the pixel x into a cell index and then, with integer division, into the tick where
        // that cell starts. With gridZoom 2 and cellWidth 40, a touch at 250 px is cell 6, which
        // is tick 12.
        int x = (int)(event.getX()/ AppConfig.cellWidth);
        x = x * (4 / AppConfig.gridZoom);
        int y = (int)(event.getY()/ AppConfig.keyHeight);
        // Clamps the tick to 0..4096 and the row to the 60 drawn key rows.
        x = Math.max(0, Math.min(4096, x));
        y = Math.max(0, Math.min(60 - 1, y));
        if (action == MotionEvent.ACTION_DOWN) {
            boolean exist = false;
            // A note on the same pitch whose start or end falls inside the touched cell blocks a new note
            for (Note note : midi.notes) {
                if (((note.startTick > x) && (note.startTick < x + 4/ AppConfig.gridZoom) || (note.startTick + note.duration > x) && (note.startTick + note.duration < x + 4/ AppConfig.gridZoom)) && (note.key == 107 - y)) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                // A null dragView makes the MOVE events of this gesture do nothing.
                dragView = null;
            } else {
                NoteView nv = new NoteView(getContext());
                // The new note spans exactly one cell at the touched tick, on the key of the
                // touched row.
                nv.note = new Note(x, 4/ AppConfig.gridZoom, 107 - y);
                nv.setOnClickListener(this);
                nv.setOnLongClickListener(this);
                midi.notes.add(nv.note);
                midi.updateBars();
                addView(nv);
                noteViews.add(nv);
                dragView = nv;
                // Records the last cell the drag visited, so that moves inside the same cell are
                // ignored.
                dragStartPos = x;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragView == null) return true;
            if (x == dragStartPos) return true;
            // The note is lengthened to cover the cell under the finger. With start 12, 2 ticks
            // per cell and the finger at tick 20, the duration becomes 8 + 2 = 10. Dragging left
            // of the start is ignored, so a note never shrinks below its start.
            int endPos = x - dragView.note.startTick;
            if (endPos < 0) return true;
            dragView.note.duration = endPos + 4 / AppConfig.gridZoom;
            midi.updateBars();
            dragStartPos = x;
            requestLayout();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        for (NoteView nv : noteViews) {
            if (nv == v) {
                MidiTrack midi = (MidiTrack)SoundEngine.getInstance().selectedNote;
                midi.notes.remove(nv.note);
                midi.updateBars();
                noteViews.remove(nv);
                removeView(nv);
                if (midi.instrument.type == Instrument.TYPE_INSTRUMENT) {
                    ((SoundFontInstrument)midi.instrument).noteOff(nv.note.key);
                } else if (midi.instrument.type == Instrument.TYPE_SAMPLE) {
                    ((SampleInstrument)midi.instrument).noteOff(nv.note.key);
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true to consume the long press, so Android does not also deliver a click, which
        // would delete the note.
        for (NoteView nv : noteViews) {
            if (nv == v) {
                if (callback != null) callback.onNoteLongClick(nv.note);
                break;
            }
        }
        return true;
    }

    public interface NoteLongClickListener {
        public void onNoteLongClick(Note note);
    }
}
