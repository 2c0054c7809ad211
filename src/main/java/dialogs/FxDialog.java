/*
 * Edits one effect slot of the engine's active track. open stores the slot index and loads that
 * effect's X and Y parameters and its mix into the pad and the slider. After that, pad moves set X
 * and Y, and slider moves set the mix, as they happen. Both handlers re-read activeTrack on every
 * change, so they act on whichever track is active then, at the index from the last open.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.view.FXView;
import com.tormero.midimaker.widget.Slider;

import audio.filters.AudioFilter;

public class FxDialog implements FXView.Callback {

    private Dialog dialog;
    private FXView fxView;
    private Slider mixSlider;
    /**
     * Set by open; both handlers index effects with it, so open must run before any input reaches
     * them.
     */
    private int index;

    public FxDialog(Context context) {

        dialog = new Dialog(context, R.style.DialogStyle);
        View contentView = View.inflate(context,R.layout.fx_panel,null);
        int w = (int)(380 * context.getResources().getDisplayMetrics().density);
        int h = (int)(300 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,h));

        fxView = (FXView)contentView.findViewById(R.id.fxView);
        fxView.setHoldMode(true);
        fxView.setCallback(this);

        mixSlider = (Slider)contentView.findViewById(R.id.mixSlider);
        mixSlider.setSliderListener(new Slider.SliderListener() {
            @Override
            public void onValueChanged(Slider slider, float value) {
                // Applied on every change rather than on commit, so the mix updates while the
                // slider is dragged.
                SoundEngine.getInstance().activeTrack.effects[index].setMix(value);
            }

            @Override
            public void onValueCommitted(Slider slider, float value) {

            }
        });

    }

    public void open (int index) {

        this.index = index;

        Instrument active = SoundEngine.getInstance().activeTrack;
        // Seeds the controls from the effect's current state, so reopening a slot shows its stored
        // values.
        fxView.setValue(active.effects[index].getParamX(),active.effects[index].getParamY());
        mixSlider.setValue(active.effects[index].getMix());

        dialog.show();

    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void onValueChanged(float x, float y) {
        AudioFilter effect = SoundEngine.getInstance().activeTrack.effects[index];
        effect.setParamX(x);
        effect.setParamY(y);
    }

    @Override
    public void onTouchUp() {
    }

}
