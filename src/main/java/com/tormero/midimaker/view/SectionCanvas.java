/*
 * One timeline row for a single Instrument, showing its sections as SectionViews on a 300-bar
 * grid. A touch creates a one-bar section of the type the instrument needs, optionally copying the
 * contents of the selected section, and selects it. Dragging then stretches it bar by bar unless
 * it would run into a later section. Selection is shared through SoundEngine.selectedNote, and
 * onLayout places editingLayer over the selected section. The track and canvasGroup fields must be
 * set before touches, reloadSections or selectSection.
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
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.NoteTrack;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SampleMixer;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.engine.Track;
import com.tormero.midimaker.engine.Instrument;

import java.util.ArrayList;

public class SectionCanvas extends ViewGroup {

    public EditingLayer editingLayer;
    public CanvasGroup canvasGroup;
    public Instrument track;

    /**
     * Static, so every SectionCanvas shares one Paint, and each new instance resets its stroke
     * width.
     */
    private static Paint gridPaint;
    private ArrayList<SectionView> sectionViews;
    private int lastX = -1;
    private SectionView selectedView;

    public SectionCanvas(Context context) {
        super(context);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.line_width));
        sectionViews = new ArrayList<>();
        editingLayer = new EditingLayer(context);
        addView(editingLayer);
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_darker, null));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int configHeight = getResources().getDimensionPixelSize(R.dimen.track_row_height);
        setMeasuredDimension(300 * AppConfig.barWidth, configHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (SectionView sv : sectionViews) {
            // Insets each section by 2 px at both ends so neighbouring sections show a gap.
            sv.layout(sv.section.startBar * AppConfig.barWidth + 2, 0, (sv.section.startBar + sv.section.barCount) * AppConfig.barWidth - 2, getHeight());
        }
        if (selectedView != null) {
            // The overlay is moved to the front of the child order so it draws on top of, and
            // receives touches before, the section it covers.
            editingLayer.bringToFront();
            editingLayer.layout(selectedView.section.startBar * AppConfig.barWidth + 2, 0, (selectedView.section.startBar + selectedView.section.barCount) * AppConfig.barWidth - 2, getHeight());
        } else {
            // With nothing selected, the overlay is laid out with zero size.
            editingLayer.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gridPaint.setColor(0x33ffffff);
        for (int i=1; i<300; i++) {
            canvas.drawLine(i * AppConfig.barWidth, 0, i * AppConfig.barWidth, getHeight(), gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(getScrollX(), getScrollY());
        // Converts the touch to a bar index clamped to the 300 drawn bars.
        int x = (int)(event.getX() / AppConfig.barWidth);
        x = Math.max(0, Math.min(300 - 1, x));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SectionView v = new SectionView(getContext());
            v.setStyle(track.colorIndex);
            // Each branch creates a one-bar section at the touched bar of the kind the instrument
            // takes and registers it through addNote. A drum mixer gets a NoteTrack, and the other
            // types get a MidiTrack.
            if (track.type == Instrument.TYPE_INSTRUMENT) {
                SoundFontInstrument f = (SoundFontInstrument)track;
                MidiTrack midi = new MidiTrack();
                midi.startBar = x;
                midi.barCount = 1;
                f.addNote(midi);
                v.section = midi;
                // Optionally copy the notes of the currently selected section into the new one
                if (AppConfig.copyOnCreate) {
                    Track m = SoundEngine.getInstance().selectedNote;
                    // Note copying requires the selected section to be a MidiTrack, which both of
                    // these instrument types use, so notes can move between sound-font and sample
                    // tracks.
                    if (m != null && (m.instrument.type == Instrument.TYPE_INSTRUMENT || m.instrument.type == Instrument.TYPE_SAMPLE)) {
                        for (Note e : ((MidiTrack)m).notes) {
                            Note ne = new Note(e.startTick, e.duration, e.key);
                            ne.velocity = e.velocity;
                            midi.notes.add(ne);
                        }
                        midi.updateBars();
                    }
                }
            } else if (track.type == Instrument.TYPE_DRUM) {
                SampleMixer mixer = (SampleMixer)track;
                NoteTrack rhythm = new NoteTrack();
                rhythm.startBar = x;
                rhythm.barCount = 1;
                mixer.addNote(rhythm);
                mixer.attachTo(rhythm);
                v.section = rhythm;
                if (AppConfig.copyOnCreate) {
                    Track m = SoundEngine.getInstance().selectedNote;
                    // Copies only when the selected section belongs to this same mixer. Parts are
                    // paired by source.
                    if (m != null && track == m.instrument) {
                        // Walks rhythm.parts after attachTo has run, copying tick and velocity of
                        // each event into the new part with the same source.
                        for (NotePart part : ((NoteTrack)m).parts) {
                            for (NotePart newPart : rhythm.parts) {
                                if (newPart.source == part.source) {
                                    for (NoteEvent e : part.notes) {
                                        NoteEvent ne = new NoteEvent(e.tick);
                                        ne.velocity = e.velocity;
                                        newPart.notes.add(ne);
                                    }
                                    break;
                                }
                            }
                        }
                        rhythm.updateBars();
                    }
                }
            } else if (track.type == Instrument.TYPE_SAMPLE) {
                SampleInstrument f = (SampleInstrument)track;
                MidiTrack midi = new MidiTrack();
                midi.startBar = x;
                midi.barCount = 1;
                f.addNote(midi);
                v.section = midi;
                if (AppConfig.copyOnCreate) {
                    Track m = SoundEngine.getInstance().selectedNote;
                    if (m != null && (m.instrument.type == Instrument.TYPE_INSTRUMENT || m.instrument.type == Instrument.TYPE_SAMPLE)) {
                        for (Note e : ((MidiTrack)m).notes) {
                            Note ne = new Note(e.startTick, e.duration, e.key);
                            ne.velocity = e.velocity;
                            midi.notes.add(ne);
                        }
                        midi.updateBars();
                    }
                }
            } else if (track.type == Instrument.TYPE_AUDIO) {
                // Audio sections are created empty; copyOnCreate has no effect here.
                AudioFileClip file = (AudioFileClip)track;
                MidiTrack midi = new MidiTrack();
                midi.startBar = x;
                midi.barCount = 1;
                file.addNote(midi);
                v.section = midi;
            }
            v.owner = this;
            addView(v);
            sectionViews.add(v);
            // Selecting the new section makes it the drag target for the MOVE events that follow.
            selectSection(v);
            lastX = x;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (selectedView == null) return true;
            if (x == lastX) return true;
            // The new length runs from the section start through the touched bar, so startBar 3
            // and finger bar 6 give 4 bars. Touches at or before the bar before the start give 0
            // or less and are ignored.
            int newLength = x - selectedView.section.startBar + 1;
            if (newLength > 0) {
                boolean overlapping = false;
                // Only sections starting after this one and before its proposed end block the
                // resize, so the section can grow up to but not into the next one.
                for (Track s : track.notes) {
                    if (s == selectedView.section) continue;
                    if (s.startBar > selectedView.section.startBar) {
                        if (s.startBar < selectedView.section.startBar + newLength) {
                            overlapping = true;
                            break;
                        }
                    }
                }
                if (!overlapping) {
                    selectedView.section.barCount = newLength;
                    requestLayout();
                }
            }
            // lastX advances even when the resize was refused, so staying in the same bar does not
            // retry.
            lastX = x;
        }
        return true;
    }

    public void reloadSections() {
        // Appends a view for every section of track without clearing sectionViews first, and
        // colours each view from its section's own instrument.
        for (Track s : track.notes) {
            SectionView v = new SectionView(getContext());
            v.setStyle(s.instrument.colorIndex);
            v.section = s;
            v.owner = this;
            addView(v);
            sectionViews.add(v);
        }
    }

    /**
     * Removes the section from the instrument and its view from this row, then clears the
     * selection whether or not it was selected. Returns false when no view shows that section.
     */
    public boolean removeSection(Track section) {
        for (SectionView sv : sectionViews) {
            if (sv.section == section) {
                track.notes.remove(section);
                sectionViews.remove(sv);
                removeView(sv);
                clearSelection();
                return true;
            }
        }
        return false;
    }

    public void selectSection(SectionView section) {
        // Refreshes the group before the new selection is stored, then publishes the section to
        // SoundEngine and resets selectedEvent, so no event of the previous section stays
        // selected.
        canvasGroup.refresh();
        selectedView = section;
        SoundEngine.getInstance().selectedNote = section.section;
        SoundEngine.getInstance().selectedEvent = null;
        canvasGroup.fireScrollBegin();
        requestLayout();
    }

    public void clearSelection() {
        selectedView = null;
        SoundEngine.getInstance().selectedNote = null;
        requestLayout();
    }

    public void refreshStyles() {
        for (SectionView sv : sectionViews) {
            sv.setStyle(track.colorIndex);
        }
    }
}
