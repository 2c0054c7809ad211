/*
 * Shows a vertical column of image buttons, one per SampleVoice, and forwards taps and long
 * presses on them to a single DrumButtonListener. addButton builds each button, picks its icon
 * from drumIcons by the drum's category, registers it for the activity's context menu and adds it
 * both as a child view and to the buttons list. That list is what every lookup walks: removeButton
 * and updateIcon find a button by its drum, and the click handlers find the button that was
 * touched. The listener gets the drum and the button itself, so it can anchor popups to the
 * button.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SampleVoice;
import com.tormero.midimaker.engine.SoundEngine;

import java.util.ArrayList;

public class DrumButtonGroup extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Icon table indexed by drum.category in addButton and by the load code in updateIcon. Both
     * values must stay within 0..7 or the lookup throws.
     */
    private int[] drumIcons = {R.drawable.wave,
                               R.drawable.bassdrum,
                               R.drawable.snare,
                               R.drawable.percussion,
                               R.drawable.snap,
                               R.drawable.closehat,
                               R.drawable.openhat,
                               R.drawable.cymbal};

    /**
     * Holds the same buttons as the child views, in the same order; clearButtons and removeButton
     * keep the two in step.
     */
    private ArrayList<DrumButton> buttons;
    private DrumButtonListener callback;

    public DrumButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.buttons = new ArrayList<>();
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.color.bg_darkest);
    }

    public void clearButtons() {
        this.buttons.clear();
        this.removeAllViews();
    }

    public void addButton(SampleVoice drum, MainActivity mainActivity) {
        DrumButton button = new DrumButton(getContext());
        // Ten density-independent pixels converted to screen pixels, for example 25 px at density
        // 2.5.
        int padding = (int)(10 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.drum = drum;
        button.setImageResource(drumIcons[drum.category]);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        // Registering here lets the activity build a context menu for this button.
        mainActivity.registerForContextMenu(button);

        LinearLayout.LayoutParams params;
        // Each row fills the width, uses the fixed height from AppConfig, and gets a bottom margin
        // to separate rows.
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppConfig.drumButtonHeight);
        params.setMargins(0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.line_margin));
        this.addView(button, params);

        this.buttons.add(button);
    }

    /**
     * Matches by object identity, not equality. The loop stops right after removing, so the list
     * is not modified while it is still being iterated. If no button holds the drum, nothing
     * happens.
     */
    public void removeButton(SampleVoice drum) {
        for (DrumButton button : buttons) {
            if (button.drum == drum) {
                this.removeView(button);
                this.buttons.remove(button);
                break;
            }
        }
    }

    /**
     * Changes only the button whose drum is the sound engine's selected drum, using sampleLoadCode
     * as the drumIcons index. If that drum has no button, nothing changes.
     */
    public void updateIcon(int sampleLoadCode) {
        for (DrumButton button : buttons) {
            if (button.drum == SoundEngine.getInstance().selectedDrum) {
                button.setImageResource(drumIcons[sampleLoadCode]);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (DrumButton button : buttons) {
            // The button is found by identity, so views that are not in the list are ignored. With
            // no callback set, taps do nothing.
            if (button == v) {
                if (this.callback != null) {
                    this.callback.onDrumClick(button.drum, button);
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for (DrumButton button : buttons) {
            if (button == v) {
                if (this.callback != null) {
                    this.callback.onDrumLongClick(button.drum, button);
                }
                break;
            }
        }

        // Consume the event, or a click event will also be fired.
        return true;
    }

    public void setCallback(DrumButtonListener callback) {
        this.callback = callback;
    }

    public interface DrumButtonListener {
        void onDrumClick(SampleVoice drum, View anchor);
        void onDrumLongClick(SampleVoice drum, View anchor);
    }
}
