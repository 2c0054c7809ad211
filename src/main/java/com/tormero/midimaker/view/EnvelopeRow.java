/*
 * Inflates the envelope_row layout into itself, then fills its SegmentControl with the envelope
 * mode labels from resources. The track field is public and is not set here, so the code that
 * creates the row has to assign it.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.LinearLayout;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.widget.SegmentControl;

public class EnvelopeRow extends LinearLayout {
    public Instrument track;
    public SegmentControl modeSelector;

    public EnvelopeRow(Context context) {
        super(context);

        inflate(context, R.layout.envelope_row, this);
        this.modeSelector = (SegmentControl)findViewById(R.id.envelopeSelector);
        this.modeSelector.setLabels(
                getResources().getStringArray(R.array.envelope_mode_labels));

        // Row background
        this.setBackgroundColor(ResourcesCompat.getColor(
                getResources(), R.color.bg_darker, null));
    }
}
