/*
 * Inflates the track_row layout into itself and exposes its four controls and its Instrument as
 * public fields, which TrackGroup wires and reads directly.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.widget.ImageToggle;

public class TrackRow extends LinearLayout {
    /**
     * Set by TrackGroup right after construction; null until then.
     */
    public Instrument track;
    public ImageButton trackButton;
    public ImageView muteButton;
    public ImageToggle soloButton;
    public ImageToggle envelopeButton;

    public TrackRow(Context context) {
        super(context);
        inflate(context, R.layout.track_row, this);
        // The casts need each id in the layout to be of the matching widget type, or construction
        // fails with a ClassCastException.
        trackButton = (ImageButton) this.findViewById(R.id.trackButton);
        muteButton = (ImageView) this.findViewById(R.id.muteButton);
        soloButton = (ImageToggle) this.findViewById(R.id.soloButton);
        envelopeButton = (ImageToggle) this.findViewById(R.id.envelopeButton);
    }

    /**
     * muteState 1 shows mute_self, 2 shows mute_forced, and any other value shows mute_off.
     */
    public void setMuteButtonState(int muteState) {
        if (muteState == 1) {
            muteButton.setImageResource(R.drawable.mute_self);
        }
        else if (muteState == 2) {
            muteButton.setImageResource(R.drawable.mute_forced);
        }
        else {
            muteButton.setImageResource(R.drawable.mute_off);
        }
    }
}
