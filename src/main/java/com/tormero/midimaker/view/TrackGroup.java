/*
 * Builds and maintains a vertical column with one TrackRow per engine track, each optionally
 * followed by an EnvelopeRow, and turns taps on their widgets into changes on the Instrument
 * objects. Row positions come from the order of SoundEngine's track list and from each preceding
 * track's envelopeShown flag, so a track must be in that list before addTrack or showEnvelope is
 * called for it. The listeners find the affected row by comparing the tapped widget with every
 * row's widgets. They then update muteState, soloed, envelopeShown or curveType, redraw the mute
 * icons, and report to the single Callback if one is set.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.widget.ImageToggle;
import com.tormero.midimaker.widget.SegmentControl;

import java.util.ArrayList;

public class TrackGroup extends LinearLayout {
    /**
     * Kept in engine track order by addTrack, which inserts at the track's engine index; the
     * listeners search it linearly.
     */
    private ArrayList<TrackRow> trackRows = new ArrayList<TrackRow>();
    /**
     * Holds envelope rows in the order they were shown, not in screen order; it is only used for
     * lookups and for counting children.
     */
    private ArrayList<EnvelopeRow> envelopeRows = new ArrayList<EnvelopeRow>();

    private Callback callback;
    /**
     * Twelve icons chosen by setTrackIcon, whose index must be 0 to 11.
     */
    private int[] iconResIds = {
            R.drawable.synth_lead,
            R.drawable.synth_bass,
            R.drawable.synth_pad,
            R.drawable.piano,
            R.drawable.violin,
            R.drawable.guitar,
            R.drawable.eguitar,
            R.drawable.bass,
            R.drawable.guqin,
            R.drawable.guzheng,
            R.drawable.erhu,
            R.drawable.sheng
    };

    public TrackGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the row, sets its icon by track type (a type not listed keeps the layout's image),
     * wires the listeners, and syncs the mute icon and solo toggle from the track. setChecked on
     * the solo toggle does not fire soloToggleListener, so this sync changes no mute states.
     */
    public void addTrack(Instrument track, MainActivity activity) {
        TrackRow row = new TrackRow(getContext());
        row.track = track;

        switch (track.type) {
            case Instrument.TYPE_INSTRUMENT:
                row.trackButton.setImageResource(R.drawable.synth_lead);
                break;
            case Instrument.TYPE_DRUM:
                row.trackButton.setImageResource(R.drawable.drumpads);
                break;
            case Instrument.TYPE_SAMPLE:
                row.trackButton.setImageResource(R.drawable.small_sampler);
                break;
            case Instrument.TYPE_AUDIO:
                row.trackButton.setImageResource(R.drawable.audiowave);
                break;
        }
        row.trackButton.setOnClickListener(trackClickListener);
        row.trackButton.setOnLongClickListener(trackLongClickListener);
        // Paired with unregisterForContextMenu in removeTrack.
        activity.registerForContextMenu(row.trackButton);
        row.muteButton.setOnClickListener(muteClickListener);
        row.setMuteButtonState(track.muteState);
        row.soloButton.setToggleListener(soloToggleListener);
        row.soloButton.setChecked(track.soloed);
        row.envelopeButton.setToggleListener(envelopeToggleListener);

        int lineMargin = getResources().getDimensionPixelSize(R.dimen.line_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, lineMargin);

        // View position: one row per preceding track, plus one for each shown envelope
        int trackIndex = SoundEngine.getInstance().indexOfTrack(track);
        int index = 0;
        // Example: tracks A (envelope shown) and B exist, and new track C is at engine index 2.
        // i=0 adds 1 plus 1 for A's envelope, and i=1 adds 1, giving index 3, right after A, A's
        // envelope and B.
        for (int i = 0; i < trackIndex; i++) {
            index++;
            if (SoundEngine.getInstance().tracks.get(i).envelopeShown) index++;
        }

        // Appends when the computed position is at or past the combined size of both lists;
        // otherwise inserts, which keeps trackRows aligned with engine indices.
        if (index >= trackRows.size() + envelopeRows.size()) {
            trackRows.add(row);
            addView(row, params);
        }
        else {
            trackRows.add(trackIndex, row);
            addView(row, index, params);
        }
    }

    /**
     * Drops the track's row and, if shown, its envelope row; the break right after each remove
     * stops the for-each from going on over a modified list. The track's envelopeShown flag is
     * left as it is.
     */
    public void removeTrack(Instrument track, MainActivity activity) {
        for (TrackRow row : trackRows) {
            if (row.track == track) {
                activity.unregisterForContextMenu(row.trackButton);
                trackRows.remove(row);
                removeView(row);
                break;
            }
        }
        for (EnvelopeRow row : envelopeRows) {
            if (row.track == track) {
                envelopeRows.remove(row);
                removeView(row);
                break;
            }
        }
    }

    /**
     * Inserts an envelope row directly below the track's row.
     */
    private void showEnvelope(Instrument track) {
        if (null == track) return;

        // Starts at 1 so the position lands just below the track's own row. Example: with A
        // (envelope shown) and B, showing B's envelope gives 2 at i=0 plus 1 for A's envelope, so
        // 3, directly after A, A's envelope and B.
        int index = 1;
        for (int i = 0; i < SoundEngine.getInstance().indexOfTrack(track); i++) {
            index++;
            if (SoundEngine.getInstance().tracks.get(i).envelopeShown) index++;
        }
        // Set after the loop, which only reads the flags of earlier tracks, so this track is never
        // counted.
        track.envelopeShown = true;

        EnvelopeRow row = new EnvelopeRow(getContext());
        row.track = track;
        row.modeSelector.setSegmentListener(segmentListener);
        // setSelectedSegment does not call segmentListener, so presetting the mode fires no
        // onEnvelopeChanged.
        row.modeSelector.setSelectedSegment(track.curveType);

        int lineMargin = getResources().getDimensionPixelSize(R.dimen.line_margin);
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.envelope_row_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        params.setMargins(0, 0, 0, lineMargin);

        // Added to the list before the size check, so the total compared against already includes
        // the new row.
        envelopeRows.add(row);

        if (index >= trackRows.size() + envelopeRows.size()) {
            addView(row, params);
        }
        else {
            addView(row, index, params);
        }

        if (null != callback) {
            callback.onEnvelopeShown(track);
        }
    }

    /**
     * Clears envelopeShown and fires onEnvelopeHidden only when a matching row exists; otherwise
     * nothing changes.
     */
    private void hideEnvelope(Instrument track) {
        if (null == track) return;
        for (EnvelopeRow row : envelopeRows) {
            if (row.track == track) {
                track.envelopeShown = false;
                removeView(row);
                envelopeRows.remove(row);
                if (null != callback) {
                    callback.onEnvelopeHidden(track);
                }
                break;
            }
        }
    }

    /**
     * Changes the icon of the row whose track is the engine's active track; index only picks the
     * icon from iconResIds. With no matching row nothing happens.
     */
    public void setTrackIcon(int index) {
        for (TrackRow row : trackRows) {
            if (row.track == SoundEngine.getInstance().activeTrack) {
                row.trackButton.setImageResource(iconResIds[index]);
                break;
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private OnClickListener trackClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            for (TrackRow row : trackRows) {
                if (view == row.trackButton) {
                    if (null != callback) {
                        callback.onTrackClicked(row.track);
                    }
                    break;
                }
            }
        }
    };

    private OnLongClickListener trackLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            for (TrackRow row : trackRows) {
                if (view == row.trackButton) {
                    if (null != callback) {
                        callback.onTrackLongClicked(row.track, view);
                    }
                    break;
                }
            }
            // Always true, so the long press counts as handled even when no callback is set.
            return true;
        }
    };

    /**
     * Cycles the mute state. Any state other than 1 becomes self-muted (1). Self-muted becomes 2
     * (forced mute) while another track is soloed, otherwise 0.
     */
    private OnClickListener muteClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            for (TrackRow row : trackRows) {
                if (view == row.muteButton) {
                    if (row.track.muteState != 1) {
                        row.track.muteState = 1;
                    }
                    else {
                        // Example: B is self-muted while A is soloed, so tapping B gives 2, shown
                        // as forced mute; with no solo anywhere it gives 0.
                        if (SoundEngine.getInstance().hasSoloTrack() && !row.track.soloed) {
                            row.track.muteState = 2;
                        }
                        else {
                            row.track.muteState = 0;
                        }
                    }
                    row.track.resetState();
                    break;
                }
            }
            // Every row is refreshed, since each row shows its track's mute state.
            for (TrackRow row : trackRows) {
                row.setMuteButtonState(row.track.muteState);
            }
        }
    };

    private ImageToggle.ToggleListener soloToggleListener = new ImageToggle.ToggleListener() {
        @Override
        public void onToggled(ImageToggle toggle, boolean checked) {
            for (TrackRow row : trackRows) {
                if (toggle == row.soloButton) {
                    row.track.soloed = checked;
                    // Example: soloing A while B is 0 and C is 1 leaves A at 0, makes B 2 and
                    // keeps C at 1, so a self-mute survives the solo.
                    if (checked) {
                        row.track.muteState = 0;
                        for (Instrument track : SoundEngine.getInstance().tracks) {
                            // The toggled track is already marked soloed here, so it keeps mute
                            // state 0.
                            if (!track.soloed && track.muteState != 1) {
                                track.muteState = 2;
                            }
                        }
                    }
                    else {
                        // The flag is already false here, so hasSoloTrack sees only other soloed
                        // tracks. If any remain, this track becomes forced-muted unless
                        // self-muted; otherwise every forced mute drops back to 0.
                        if (SoundEngine.getInstance().hasSoloTrack()) {
                            if (row.track.muteState != 1) {
                                row.track.muteState = 2;
                            }
                        }
                        else {
                            for (Instrument track : SoundEngine.getInstance().tracks) {
                                if (track.muteState == 2) {
                                    track.muteState = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // All rows are refreshed, since a solo change can move any track between 0 and 2.
            for (TrackRow row : trackRows) {
                row.setMuteButtonState(row.track.muteState);
            }
        }
    };

    /**
     * Acts on the track's envelopeShown flag, not on the toggle's checked value. onEnvelopeChanged fires
     * only when an envelope is shown.
     */
    private ImageToggle.ToggleListener envelopeToggleListener = new ImageToggle.ToggleListener() {
        @Override
        public void onToggled(ImageToggle toggle, boolean checked) {
            for (TrackRow row : trackRows) {
                if (toggle == row.envelopeButton) {
                    if (row.track.envelopeShown) {
                        hideEnvelope(row.track);
                    }
                    else {
                        showEnvelope(row.track);
                        if (null != callback) {
                            callback.onEnvelopeChanged(row.track);
                        }
                    }
                    break;
                }
            }
        }
    };

    private SegmentControl.SegmentListener segmentListener = new SegmentControl.SegmentListener() {
        @Override
        public void onSegmentSelected(SegmentControl control, int index) {
            for (EnvelopeRow row : envelopeRows) {
                if (row.modeSelector == control) {
                    // Stores the segment index as the track's curveType; SegmentControl only calls
                    // this when the index actually changes.
                    row.track.curveType = index;
                    if (null != callback) {
                        callback.onEnvelopeChanged(row.track);
                    }
                    break;
                }
            }
        }
    };

    /**
     * onEnvelopeShown and onEnvelopeHidden come from showEnvelope and hideEnvelope.
     * onEnvelopeChanged comes after an envelope is shown through the toggle and after each curve
     * mode change.
     */
    public interface Callback {
        void onTrackClicked(Instrument track);
        void onTrackLongClicked(Instrument track, View trackButton);
        void onEnvelopeChanged(Instrument track);
        void onEnvelopeShown(Instrument track);
        void onEnvelopeHidden(Instrument track);
    }
}
