/*
 * One slider dialog, reused to edit one of several values: a drum kit voice's volume, a note's or
 * note event's velocity, or a sound font instrument's pitch bend range. Each show method sets
 * mode, stores its target and seeds the label and slider from the target's current value. The
 * slider listener then writes each move to whichever target mode selects and updates the label.
 * Targets stored by earlier calls are kept but are not touched once mode changes.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.SampleVoice;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.widget.Slider;
import com.tormero.midimaker.widget.Slider.SliderListener;

public class VolumePanelDialog
{
    private Dialog dialog;
    private Slider volumeSlider;
    private TextView volumeLabel;
    private SoundFontInstrument instrument;
    private SampleVoice voice;
    private Note note;
    private NoteEvent noteEvent;

    // 1 drum kit voice, 3 note, 4 note event, 5 instrument pitch bend range
    private int mode;

    public VolumePanelDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View layout = View.inflate(context, R.layout.volume_panel, null);
        dialog.addContentView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        volumeLabel = (TextView) layout.findViewById(R.id.volumeIndicator);
        volumeSlider = (Slider) layout.findViewById(R.id.volumeSlider);
        volumeSlider.setSliderListener(new SliderListener()
        {
            @Override
            public void onValueChanged(Slider slider, float newValue)
            {
                // Volumes and velocities take the slider value unchanged. Mode 5 scales it to
                // 1..72 and passes it as an int, so 0.25 gives 18 and 0 is raised to 1.
                switch ( mode )
                {
                    case 1:
                        voice.volume = newValue;
                        break;
                    case 3:
                        note.velocity = newValue;
                        break;
                    case 4:
                        noteEvent.velocity = newValue;
                        break;
                    case 5:
                        float range = 72 * newValue;
                        range = Math.max(1, Math.min(72, range));
                        instrument.setPitchBendRange((int)range);
                        break;
                }

                // The label uses the same mapping, so in mode 5 it shows the value actually sent.
                // In the other modes it shows a percent, so velocity 0.8 shows 80.
                if ( mode == 5 )
                {
                    float v = 72 * newValue;
                    v = Math.max(1, Math.min(72, v));
                    volumeLabel.setText(String.valueOf((int)v));
                }
                else
                {
                    int volume = (int) (100 * newValue);
                    volumeLabel.setText(String.valueOf(volume));
                }
            }

            @Override
            public void onValueCommitted(Slider slider, float newValue)
            {

            }
        });
    }

    public void showNote(Note note)
    {
        mode = 3;
        this.note = note;
        // Velocity 0..1 is shown as a percent, the same label format the listener uses outside
        // mode 5.
        int resetVolume = (int)(note.velocity * 100);
        volumeLabel.setText(String.valueOf(resetVolume));
        volumeSlider.setValue(note.velocity);
        dialog.show();
    }

    public void showNoteEvent(NoteEvent event)
    {
        mode = 4;
        noteEvent = event;
        int resetVolume = (int)(noteEvent.velocity * 100);
        volumeLabel.setText(String.valueOf(resetVolume));
        volumeSlider.setValue(noteEvent.velocity);
        dialog.show();
    }

    public void showVoice(SampleVoice voice)
    {
        mode = 1;
        this.voice = voice;
        int resetVolume = (int)(voice.volume * 100);
        volumeLabel.setText(String.valueOf(resetVolume));
        volumeSlider.setValue(voice.volume);
        dialog.show();
    }

    public void showInstrument(SoundFontInstrument inst)
    {
        mode = 5;
        instrument = inst;
        int value = instrument.pitchBendRange;
        volumeLabel.setText(String.valueOf(value));
        // This is the inverse of the listener's scale: a range of 12 puts the slider at 12 / 72,
        // about 0.167.
        volumeSlider.setValue(value / 72.f);
        dialog.show();
    }
}
