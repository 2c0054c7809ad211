/*
 * Holds a vertical stack of beat rows, one SequenceView per drum part, each with a fixed height, a
 * bottom margin and the long-click callback that was current when the row was added.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.SampleVoice;

import java.util.ArrayList;

public class SequenceGroup extends LinearLayout {
    private ArrayList<SequenceView> views = new ArrayList<>();
    private SequenceView.BeatLongClickListener callback;

    public SequenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.color.bg_darkest);
    }

    public void clearViews() {
        views.clear();
        removeAllViews();
    }

    /**
     * Set the callback before adding rows, because each row keeps the listener it gets here.
     * refresh requests a layout, and that layout pass is when the row builds its beat children.
     */
    public void addSequence(NotePart np) {
        SequenceView sv = new SequenceView(getContext());
        sv.part = np;
        sv.setCallback(callback);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, AppConfig.drumButtonHeight);
        lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.line_margin));
        addView(sv, lp);
        views.add(sv);
        sv.refresh();
    }

    /**
     * Removes only the first row whose part plays the given sample; the loop stops right after the
     * removal so the list is not iterated after it changes.
     */
    public void removeSequence(SampleVoice drum) {
        for (SequenceView v : views) {
            if (v.part.source == drum) {
                views.remove(v);
                removeView(v);
                break;
            }
        }
    }

    public void setCallback(SequenceView.BeatLongClickListener callback) {
        this.callback = callback;
    }
}
