/*
 * Plays one audio file with a play/pause toggle and a seek slider. play prepares a new MediaPlayer
 * asynchronously and starts it once it is ready. While playing is true, a 500 ms ticker on the
 * handler moves the slider. Dismissing the dialog stops and releases the player. The toggle, the
 * ticker and resetPlayer all share playing, and clearing it is what ends the ticker's reposting.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.R;
import com.tormero.midimaker.widget.HorizontalSlider;
import com.tormero.midimaker.widget.ImageToggle;

import java.io.IOException;

public class SongPlayerDialog {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the dialog.
     */
    private Handler handler = new Handler();

    private Dialog dialog;
    private ImageToggle playToggle;
    private HorizontalSlider seekSlider;

    private MediaPlayer player;
    private boolean playing;

    public SongPlayerDialog(Context context) {

        dialog = new Dialog(context, R.style.DialogStyle);
        View contentView = View.inflate(context,R.layout.song_player,null);
        // The width is 90% of the screen width; a 1080 px wide screen gives 972 px.
        int w = (int)(0.9f * context.getResources().getDisplayMetrics().widthPixels);
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared first so a pending tick does nothing instead of reposting.
                playing = false;
                player.stop();
                player.release();
                player = null;
            }
        });

        playToggle = (ImageToggle)contentView.findViewById(R.id.playButton);
        playToggle.setToggleListener(new ImageToggle.ToggleListener() {
            @Override
            public void onToggled(ImageToggle toggle, boolean value) {
                if (value) {
                    playing = true;
                    // The ticker is posted on each resume so progress updates restart after a
                    // pause; it keeps reposting only while playing stays true.
                    handler.postDelayed(progressTicker,500);
                    player.start();
                } else {
                    playing = false;
                    player.pause();
                }
            }
        });

        seekSlider = (HorizontalSlider)contentView.findViewById(R.id.playSlider);
        seekSlider.setSliderListener(new HorizontalSlider.SliderListener() {
            @Override
            public void onValueChanged(HorizontalSlider slider, float value) {

            }

            @Override
            public void onValueCommitted(HorizontalSlider slider, float value) {
                // The slider value is a 0 to 1 fraction of the duration; 0.25 of a 200000 ms track
                // seeks to 50000 ms. Seeking happens only on commit, not while dragging.
                int target = (int)(player.getDuration() * value);
                player.seekTo(target);
            }
        });

    }

    public void play (String filename) {

        // Clears the toggle, the slider and the playing flag so the controls start from zero for
        // the new file.
        resetPlayer();

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At completion only the controls are reset; the player stays allocated until the
                // dialog is dismissed.
                resetPlayer();
            }
        });

        try {
            player.setDataSource(filename);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return;
        }

        // Preparation runs in the background, and playback begins in the prepared listener below.
        player.prepareAsync();

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Checking the toggle here keeps its state in step with playback started by the
                // code rather than by the user.
                playToggle.setChecked(true);
                playing = true;
                handler.postDelayed(progressTicker, 500);
                player.start();
            }
        });

        dialog.show();

    }

    /**
     * Touches only the controls and the flag, not the MediaPlayer itself.
     */
    private void resetPlayer() {
        playing = false;
        playToggle.setChecked(false);
        seekSlider.setValue(0.0f);
    }

    /**
     * Reposts itself before reading the position, then sets the slider to position / duration;
     * 30000 of 120000 ms gives 0.25.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playing) {

                handler.postDelayed(this,500);

                int pos = player.getCurrentPosition();
                int dur = player.getDuration();
                float value = (float)pos / dur;
                seekSlider.setValue(value);

            }
        }
    };

}
