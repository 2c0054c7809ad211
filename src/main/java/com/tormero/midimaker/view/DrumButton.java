/*
 * An image button with the drum background, its image fitted to the centre, and the SampleVoice it
 * plays, set by the caller.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.widget.ImageButton;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SampleVoice;

public class DrumButton extends ImageButton {

    public SampleVoice drum;

    public DrumButton(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.drum_button_bg);
        this.setScaleType(ScaleType.FIT_CENTER);
        // Every instance gets the same R.id.drumButton id.
        this.setId(R.id.drumButton);
    }

}
