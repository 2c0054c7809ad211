/*
 * Shows a reused dialog with a tempo slider and a master volume slider, both seeded from
 * SoundEngine statics each time show runs. While the tempo slider is dragged, the tempo only
 * appears in the label. When the slider is committed, the dialog closes and the tempo is applied
 * through MainActivity.setTempo. Volume is written to SoundEngine.masterVolume on every move, and
 * nothing happens when it is committed.
 */
package dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.widget.Slider;
import com.tormero.midimaker.widget.Slider.SliderListener;

/**
 * Dialog for global tempo (60..200 bpm) and master volume, read from and written to SoundEngine
 * statics.
 */
public class TempoDialog
{
    private Dialog dialog;
    private MainActivity activity;
    private Slider tempoSlider;
    private TextView tempoLabel;
    private Slider volumeSlider;
    private TextView volumeLabel;

    public TempoDialog(MainActivity parent)
    {
        activity = parent;
        dialog = new Dialog(parent, R.style.DialogStyle);
        View layout = View.inflate(parent, R.layout.tempo_panel, null);
        dialog.addContentView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tempoLabel = layout.findViewById(R.id.tempoIndicator);
        tempoSlider = layout.findViewById(R.id.tempoSlider);
        tempoSlider.setSliderListener(new SliderListener()
        {
            // slider position maps to a tempo of 60..200
            @Override
            public void onValueChanged(Slider slider, float newValue)
            {
                // The cast truncates and the result is then clamped: 0.5 gives 70 + 60 = 130, and
                // out-of-range slider values are held within 60..200.
                int value = (int)(140 * newValue) + 60;
                value = Math.max(60, Math.min(200, value));
                tempoLabel.setText(String.valueOf(value));
            }
            @Override
            public void onValueCommitted(Slider slider, float newValue)
            {
                // Must stay in step with the mapping in onValueChanged. The dialog closes before
                // the tempo goes to setTempo.
                int value = (int)(140 * newValue) + 60;
                value = Math.max(60, Math.min(200, value));
                dialog.dismiss();
                activity.setTempo(value);
            }
        });

        volumeLabel = layout.findViewById(R.id.volumeIndicator);
        volumeSlider = layout.findViewById(R.id.volumeSlider);
        volumeSlider.setSliderListener(new SliderListener()
        {
            @Override
            public void onValueChanged(Slider slider, float newValue)
            {
                // Volume changes live as the slider moves: slider 0..1 gives volume 0..2, shown
                // as a percent, e.g. 0.5 gives volume 1.0 and label 100.
                SoundEngine.masterVolume = 2 * newValue;
                int value = (int)(100 * 2 * newValue);
                volumeLabel.setText(String.valueOf(value));
            }
            @Override
            public void onValueCommitted(Slider slider, float newValue)
            {

            }
        });
    }

    public void show()
    {
        int bpm = SoundEngine.bpm;
        tempoLabel.setText(String.valueOf(bpm));
        // This is the inverse of the listener's mapping: 130 bpm gives (130 - 60) / 140 = 0.5, and
        // a bpm outside 60..200 is pinned to the matching end of the slider.
        float sliderValue = (bpm - 60) / 140.f;
        sliderValue = Math.max(0, Math.min(1, sliderValue));
        tempoSlider.setValue(sliderValue);

        // The label shows masterVolume as a percent and the slider sits at half of it, matching
        // the 0..2 range the volume listener writes, so 1.0 gives label 100 and slider 0.5.
        int volumePercent = (int)(SoundEngine.masterVolume * 100);
        volumeLabel.setText(String.valueOf(volumePercent));
        volumeSlider.setValue(SoundEngine.masterVolume / 2);

        dialog.show();
    }
}
