/*
 * Robolectric tests on a landscape 800 × 480 dp screen, using PlaybackTest's static draw, tap and
 * drag helpers. The first test drives the effect rows and the FxDialog of the first track through
 * its views and reads the settings back from the track's AudioFilter array. The second test
 * renders one bar of track 3 by hand, first dry and then with each effect alone enabled, and
 * checks what each effect does to the samples. Each test gets a freshly started app in setUp and
 * stops it in tearDown.
 */
package com.tormero.midimaker.engine;

import static com.tormero.midimaker.engine.PlaybackTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.TestApp;
import com.tormero.midimaker.widget.Slider;

import audio.filters.AudioFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** TrackSettingDialog's effect rows, FxDialog's pad and mix, and what each effect does to the sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EffectsTest {

    MainActivity activity;
    SoundEngine engine;

    @Before
    public void setUp() {
        activity = TestApp.start(null);
        engine = SoundEngine.getInstance();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** Taps the first track's icon; returns a row of its TrackSettingDialog's effects. */
    View row(int row) {
        // findViewById returns the first match, so this taps the first track's icon, which opens
        // its settings dialog.
        activity.findViewById(R.id.trackGroup).findViewById(R.id.trackButton).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog is drawn so that its views have sizes before rows are read or tapped.
        draw(dialog);
        return ((ViewGroup) dialog.findViewById(R.id.effectorGroup)).getChildAt(row);
    }

    /** Opens the row's FxDialog by its gear and taps its XY pad. */
    View pad(int row, float x, float y) {
        row(row).findViewById(R.id.effectSetting).performClick();
        View fx = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        draw(fx);
        // x and y are fractions of the pad's width and height.
        tap(fx.findViewById(R.id.fxView), x, y);
        return fx;
    }

    @Test
    public void rowsToggleAndPadAndMixReachTheEffect() {
        AudioFilter[] effects = engine.tracks.get(0).effects;
        assertTrue(effects[1].isEnabled());
        // Tapping a row toggles its effect and also makes this track the active one.
        row(1).performClick();
        assertSame(engine.tracks.get(0), engine.activeTrack);
        assertFalse(effects[1].isEnabled());
        row(1).performClick();
        assertTrue(effects[1].isEnabled());
        row(4).performClick();
        assertTrue(effects[4].isEnabled());

        // The top-right corner (1, 0) must give size 1 and damp 0.
        Slider mix = pad(1, 1, 0).findViewById(R.id.mixSlider);
        assertEquals(1, effects[1].getSize(), 1e-4);
        assertEquals(0, effects[1].getDamp(), 1e-4);
        // Dragging the slider up by 0.3 of its travel must take the mix above 0.5. The mix must
        // also match the slider's value exactly.
        drag(mix, 0.3f);
        assertTrue(effects[1].getMix() > 0.5f);
        assertEquals(mix.getValue(), effects[1].getMix(), 0);

        // The bottom-left corner (0, 1) must give frequency 0 and Q 1.
        pad(4, 0, 1);
        assertEquals(0, effects[4].getFrequency(), 1e-4);
        assertEquals(1, effects[4].getQ(), 1e-4);
    }

    /** One bar of the track as the render loop makes it, tick by tick. */
    static short[] bar(Instrument track) {
        // Each of the 64 ticks prepares the track, tells every effect the tick, and renders slot
        // stereo frames. Each tick's output is placed at offset tick × slot × 2.
        int slot = SoundEngine.slotSamples;
        short[] out = new short[64 * slot * 2];
        for (int tick = 0; tick < 64; tick++) {
            track.prepareForTick(tick);
            for (AudioFilter effect : track.effects) effect.setTick(tick);
            short[] buf = new short[slot * 2];
            track.render(buf, slot);
            System.arraycopy(buf, 0, out, tick * slot * 2, slot * 2);
        }
        return out;
    }

    /**
     * This is the sum of squared differences over [from, to). With an all-zero array as b, it is
     * the plain energy of a.
     */
    static double energy(short[] a, short[] b, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += Math.pow(a[i] - b[i], 2);
        return sum;
    }

    @Test
    public void enabledEffectsChangeTheRenderedSound() {
        engine.stopPlayback();
        Instrument clip = engine.tracks.get(3);
        // wet is a short[][] because of the trailing []. Each effect is enabled for one render and
        // then disabled again.
        short[] dry = bar(clip), wet[] = new short[5][];
        for (int i = 0; i < 5; i++) {
            clip.effects[i].setEnabled(true);
            wet[i] = bar(clip);
            clip.effects[i].setEnabled(false);
        }
        // A render with every effect disabled must equal the first dry render sample for sample,
        // so the bar repeats and the effects leave no trace.
        assertArrayEquals(dry, bar(clip));
        // n counts interleaved shorts. beat is a quarter of the bar, and e is an eighth of a beat.
        int n = dry.length, beat = n / 4, e = beat / 8, d = 0;
        short[] silence = new short[n], echo = dry.clone();
        // delay: untouched until the echo, then the sound plus itself d frames late at the feedback gain
        while (wet[0][d] == dry[d]) d++;
        // The model holds only the first echo, at gain 0.7. The compound assignment casts back to
        // short. The check stops at 2d, where the next echo would begin.
        for (int i = d; i < n; i++) echo[i] += 0.7 * dry[i - d];
        assertTrue(d > 0 && energy(wet[0], echo, d, 2 * d) < 0.01 * energy(wet[0], dry, d, 2 * d));
        // pumper: every beat starts ducked and swells towards its end
        for (int b = 0; b < n; b += beat) {
            // The wet-to-dry energy ratio over the first e samples of each beat must be under half
            // the ratio over the last e samples.
            double head = energy(wet[3], silence, b, b + e) / energy(dry, silence, b, b + e);
            assertTrue(head < 0.5 * energy(wet[3], silence, b + beat - e, b + beat) / energy(dry, silence, b + beat - e, b + beat));
        }
        for (int i : new int[] {1, 2, 4}) {
            // Effects 1, 2 and 4 only need to change the bar by more than 1% of its dry energy.
            assertTrue("effect " + i, energy(wet[i], dry, 0, n) > 0.01 * energy(dry, silence, 0, n));
        }
    }
}
