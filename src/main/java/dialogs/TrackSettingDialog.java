/*
 * Shows settings for the sound engine's active track: a source name label with a load button, an
 * effects group and a volume slider. Each call to show reads SoundEngine.getInstance().activeTrack
 * afresh and sets the label's text, colour and visibility from the track's type and load state.
 * While the volume slider moves, it writes straight to that same active track. The load button and
 * an effect's settings button both close the dialog first, then call MainActivity.loadInstrument
 * or openFxDialog respectively.
 */
package dialogs;

import android.app.Dialog;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.SampleInstrument;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.SoundFontInstrument;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.view.EffectorGroup;
import com.tormero.midimaker.view.EffectorGroup.EffectorListener;
import com.tormero.midimaker.widget.Slider;
import com.tormero.midimaker.widget.Slider.SliderListener;

public class TrackSettingDialog
{
    private Dialog dialog;
    private MainActivity activity;
    private TextView trackNameLabel;
    private Button loadButton;
    private EffectorGroup effectorGroup;
    private Slider volumeSlider;

    public TrackSettingDialog(MainActivity parent)
    {
        activity = parent;
        dialog = new Dialog(parent, R.style.DialogStyle);
        View layout = View.inflate(parent, R.layout.track_setting, null);
        float density = parent.getResources().getDisplayMetrics().density;
        // 320 density-independent units converted to pixels, for example 640 px at density 2.0.
        int width = (int)(320 * density);
        dialog.addContentView(layout, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        trackNameLabel = layout.findViewById(R.id.trackNameLabel);
        loadButton = layout.findViewById(R.id.trackLoadButton);
        loadButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                activity.loadInstrument();
            }
        });

        effectorGroup = layout.findViewById(R.id.effectorGroup);
        effectorGroup.setCallback(new EffectorListener()
        {
            @Override
            public void onEffectSettingClick(int which)
            {
                // Closed before openFxDialog runs, the same order the load button uses with
                // loadInstrument.
                dialog.dismiss();
                activity.openFxDialog(which);
            }
        });

        volumeSlider = layout.findViewById(R.id.volumeSlider);
        volumeSlider.setSliderListener(new SliderListener()
        {
            @Override
            public void onValueChanged(Slider slider, float newValue)
            {
                // Writes the raw slider value with no scaling. The active track is looked up on
                // each move rather than kept, so the value goes to whichever track is active at
                // that moment.
                SoundEngine.getInstance().activeTrack.volume = newValue;
            }
            @Override
            public void onValueCommitted(Slider slider, float newValue)
            {

            }
        });
    }

    public void show()
    {
        // The switch casts this track to a concrete class chosen by its type, so the type constant
        // must match the object's class or the cast throws ClassCastException.
        Instrument track = SoundEngine.getInstance().activeTrack;

        // track types: 0 instrument, 1 drum kit, 2 sampler, 3 audio clip
        switch ( track.type )
        {
            case Instrument.TYPE_AUDIO:
                // Audio clips have no load button. The colour depends only on ready, while the
                // text depends on decoded: a decoded clip shows sourcePath and an undecoded one
                // shows folder / fileName. Either case falls back to the not-loaded text when its
                // path or file name is null.
                trackNameLabel.setVisibility(View.VISIBLE);
                loadButton.setVisibility(View.GONE);
                AudioFileClip clip = (AudioFileClip)track;
                if ( clip.ready )
                    trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.grey_text, null));
                else
                    trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                trackNameLabel.setText(R.string.track_not_loaded);
                if ( clip.decoded )
                {
                    if ( clip.sourcePath != null )
                    {
                        trackNameLabel.setText(clip.sourcePath);
                    }
                }
                else
                {
                    if ( clip.fileName != null )
                        trackNameLabel.setText(clip.folder + " / " + clip.fileName);
                }
                break;
            case Instrument.TYPE_INSTRUMENT:
                trackNameLabel.setVisibility(View.VISIBLE);
                loadButton.setVisibility(View.VISIBLE);
                SoundFontInstrument instrument = (SoundFontInstrument)track;
                // A null folder is treated as no sound font chosen. Otherwise folder / fileName is
                // shown, grey when loaded and light red when not.
                if ( instrument.folder != null )
                {
                    trackNameLabel.setText(instrument.folder + " / " + instrument.fileName);
                    if ( instrument.loaded )
                        trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.grey_text, null));
                    else
                        trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                }
                else
                {
                    trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                    trackNameLabel.setText(R.string.track_not_loaded);
                }
                break;
            case Instrument.TYPE_DRUM:
                trackNameLabel.setVisibility(View.GONE);
                loadButton.setVisibility(View.GONE);
                break;
            case Instrument.TYPE_SAMPLE:
                trackNameLabel.setVisibility(View.VISIBLE);
                loadButton.setVisibility(View.VISIBLE);
                SampleInstrument sampler = (SampleInstrument)track;
                // fromFile picks the naming scheme: a full filePath for samples taken from a file,
                // otherwise folder / fileName. In both schemes a null path or folder shows the
                // not-loaded text in light red.
                if ( sampler.fromFile )
                {
                    if ( sampler.filePath != null )
                    {
                        trackNameLabel.setText(sampler.filePath);
                        if ( sampler.loaded )
                            trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.grey_text, null));
                        else
                            trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                    }
                    else
                    {
                        trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                        trackNameLabel.setText(R.string.track_not_loaded);
                    }
                }
                else
                {
                    if ( sampler.folder != null )
                    {
                        trackNameLabel.setText(sampler.folder + " / " + sampler.fileName);
                        if ( sampler.loaded )
                            trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.grey_text, null));
                        else
                            trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                    }
                    else
                    {
                        trackNameLabel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.light_red, null));
                        trackNameLabel.setText(R.string.track_not_loaded);
                    }
                }
                break;
        }

        // Refreshed on every show, since the dialog object is built once and reused.
        effectorGroup.refreshIndicators();

        // Sets the slider to the track's volume unchanged, the inverse of the listener's unscaled
        // write.
        volumeSlider.setValue(track.volume);

        dialog.show();
    }
}
