/*
 * Vertical stack of timeline rows: one SectionCanvas per engine track, with an EnvelopeCanvas
 * directly below each track whose envelopeShown flag is set. Row positions come from the engine's
 * track order and those flags. Removals, selection clearing and restyling are routed to the
 * canvases of the right track, and scroll begin and end go to a callback.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Segment;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Track;
import com.tormero.midimaker.engine.Instrument;

import java.util.ArrayList;

public class CanvasGroup extends LinearLayout {

    private CanvasGroupCallback callback = null;
    /**
     * Kept in engine track order. The layout's child order interleaves these rows with the
     * envelope rows.
     */
    private ArrayList<SectionCanvas> sectionCanvases = new ArrayList<SectionCanvas>();
    private ArrayList<EnvelopeCanvas> envelopeCanvases = new ArrayList<EnvelopeCanvas>();

    public CanvasGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The track is expected to be in the engine's list already, because its position there decides
     * the row.
     */
    public void addSectionCanvas(Instrument track) {
        SectionCanvas canvas = new SectionCanvas(this.getContext());
        canvas.track = track;
        canvas.canvasGroup = this;
        int trackIndex = SoundEngine.getInstance().indexOfTrack(track);
        // An earlier track with its envelope shown counts as two rows. With track 0's envelope shown
        // and track 1's not, a track at index 2 goes at child 3.
        int index = 0;
        for (int i = 0; i < trackIndex; i++) {
            index++;
            if (SoundEngine.getInstance().tracks.get(i).envelopeShown) {
                index++;
            }
        }
        int margin = getResources().getDimensionPixelSize(R.dimen.line_margin);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, margin);
        // Appends when the computed row lies at or past the last child; otherwise it inserts at
        // both the list position and the child position.
        if (index >= this.sectionCanvases.size() + this.envelopeCanvases.size()) {
            this.sectionCanvases.add(canvas);
            this.addView(canvas, params);
        } else {
            this.sectionCanvases.add(trackIndex, canvas);
            this.addView(canvas, index, params);
        }
        canvas.reloadSections();
    }

    /**
     * The count starts at 1 so the envelope lands just below its track's row. If track 0 has its
     * envelope shown, track 1's envelope goes at 1 + 1 + 1 = 3, after rows s0, e0 and s1.
     */
    public void addEnvelopeCanvas(Instrument track) {
        if (track != null) {
            int trackIndex = SoundEngine.getInstance().indexOfTrack(track);
            int index = 1;
            for (int i = 0; i < trackIndex; i++) {
                index++;
                if (SoundEngine.getInstance().tracks.get(i).envelopeShown) {
                    index++;
                }
            }
            EnvelopeCanvas canvas = new EnvelopeCanvas(this.getContext());
            canvas.track = track;
            canvas.canvasGroup = this;
            int margin = getResources().getDimensionPixelSize(R.dimen.line_margin);
            int rowHeight = getResources().getDimensionPixelSize(R.dimen.envelope_row_height);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            params.setMargins(0, 0, 0, margin);
            // Added before the size check. An index equal to the old child count still lands at
            // the end through the indexed addView.
            this.envelopeCanvases.add(canvas);
            if (index >= this.sectionCanvases.size() + this.envelopeCanvases.size()) {
                this.addView(canvas, params);
            } else {
                this.addView(canvas, index, params);
            }
            // Fills the new row with clips for its track.
            this.refreshEnvelope(track);
        }
    }

    /**
     * Removes the first section row and the first envelope row for the track, then clears all
     * selections. Each loop breaks right after removing, because it is iterating the same list it
     * just changed.
     */
    public void removeTrackCanvases(Instrument track) {
        for (SectionCanvas canvas : this.sectionCanvases) {
            if (canvas.track == track) {
                CanvasGroup.this.removeView(canvas);
                this.sectionCanvases.remove(canvas);
                break;
            }
        }
        for (EnvelopeCanvas canvas : this.envelopeCanvases) {
            if (canvas.track == track) {
                CanvasGroup.this.removeView(canvas);
                this.envelopeCanvases.remove(canvas);
                break;
            }
        }
        this.refresh();
    }

    /**
     * Does nothing for a null track; the break is needed for the same reason as in
     * removeTrackCanvases.
     */
    public void removeEnvelopeCanvas(Instrument track) {
        if (track != null) {
            for (EnvelopeCanvas canvas : this.envelopeCanvases) {
                if (canvas.track == track) {
                    CanvasGroup.this.removeView(canvas);
                    this.envelopeCanvases.remove(canvas);
                    break;
                }
            }
        }
    }

    /**
     * Clears selection in every row and the engine's selected note and event. selectedDrum is left
     * as it is.
     */
    public void refresh() {
        for (SectionCanvas canvas : this.sectionCanvases) {
            canvas.clearSelection();
        }
        for (EnvelopeCanvas canvas : this.envelopeCanvases) {
            canvas.clearSelection();
        }

        SoundEngine.getInstance().selectedNote = null;
        SoundEngine.getInstance().selectedEvent = null;
    }

    public void refreshEnvelope(Instrument track) {
        for (EnvelopeCanvas canvas : this.envelopeCanvases) {
            if (canvas.track == track) {
                canvas.clearSelection();
                canvas.rebuildClips();
                break;
            }
        }
    }

    public void removeSection(Track section) {
        for (SectionCanvas canvas : this.sectionCanvases) {
            // Stops at the first canvas that reports it held the section.
            if (canvas.removeSection(section)) {
                break;
            }
        }
    }

    /**
     * Stops at the first envelope canvas that reports it held the clip.
     */
    public void removeClip(Segment clip) {
        for (EnvelopeCanvas canvas : this.envelopeCanvases) {
            if (canvas.removeClip(clip)) {
                break;
            }
        }
    }

    /**
     * Restyles the section row and the envelope row of that track only.
     */
    public void redrawTrack(Instrument track) {
        for (SectionCanvas canvas : this.sectionCanvases) {
            if (canvas.track == track) {
                canvas.refreshStyles();
                break;
            }
        }
        for (EnvelopeCanvas canvas : this.envelopeCanvases) {
            if (canvas.track == track) {
                canvas.restyleClips();
                break;
            }
        }
    }

    /**
     * Does nothing if no callback is set; fireScrollEnd behaves the same way.
     */
    public void fireScrollBegin() {
        if (this.callback != null) {
            this.callback.onScrollBegin();
        }
    }

    public void fireScrollEnd() {
        if (this.callback != null) {
            this.callback.onScrollEnd();
        }
    }

    public void setCallback(CanvasGroupCallback callback) {
        this.callback = callback;
    }

    public interface CanvasGroupCallback {

        void onScrollBegin();

        void onScrollEnd();
    }

}
