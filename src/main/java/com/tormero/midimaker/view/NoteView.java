/*
 * A child view for one Note in the piano roll; it holds a light-blue background view that onLayout
 * insets by 2 dp on each side, which leaves a visible gap between adjacent notes.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Note;

public class NoteView extends ViewGroup {

    /**
     * Set by the owner right after construction; PianoRollView reads its start tick, duration and
     * key to lay this view out.
     */
    public Note note;
    private View background;

    public NoteView(Context context) {
        super(context);
        View noteBackground = new View(context);
        noteBackground.setBackgroundResource(R.color.light_blue);
        addView(noteBackground);
        background = noteBackground;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = (int) (2 * getResources().getDisplayMetrics().density);
        background.layout(padding, padding, getWidth() - padding, getHeight() - padding);
    }


}
