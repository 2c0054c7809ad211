/*
 * A ViewGroup holding one light-blue child view, inset 3 dp on every side, plus the NoteEvent it
 * stands for, which the caller sets.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.NoteEvent;

public class BeatView extends ViewGroup {

    public NoteEvent beat;
    private View content;

    public BeatView(Context context) {
        super(context);
        this.content = new View(context);
        this.content.setBackgroundResource(R.color.light_blue);
        this.addView(this.content);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Converts 3 dp to pixels; at density 2 this is 6 px.
        int pad = (int) (3 * getResources().getDisplayMetrics().density);
        this.content.layout(pad, pad, getWidth() - pad, getHeight() - pad);
    }

}
