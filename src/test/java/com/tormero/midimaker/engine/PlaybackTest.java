/*
 * Robolectric tests that drive playback through MainActivity's play, loop and ruler views and
 * through the settings dialog. They watch SoundEngine's static fields and, through Tap instruments
 * placed between the tracks, the buffers the render thread passes along. The static draw, touch,
 * tap and drag helpers are shared with EffectsTest. Engine progress is awaited with
 * TestApp.waitFor. tearDown resets loopEnabled and masterVolume because static fields outlive each
 * test's activity.
 */
package com.tormero.midimaker.engine;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;
import com.tormero.midimaker.TestApp;
import com.tormero.midimaker.widget.ImageToggle;
import com.tormero.midimaker.widget.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Play, stop, loop and ruler from MainActivity; tempo and master volume from TempoDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlaybackTest {

    /** Put between the engine's tracks, sees the buffer the render thread mixes them into. */
    static class Tap extends Instrument {
        /**
         * prev is the tap just before this one in the track list. changed counts sequencing render
         * calls in which this tap's buffer differed from what prev saw, which means the track
         * between them altered the mix. These fields are volatile because the test thread reads
         * them while render writes them.
         */
        Tap prev;
        volatile short[] seen = {};
        volatile int changed;

        @Override
        public void render(short[] buf, int n) {
            if (prev != null && SoundEngine.sequencing && !Arrays.equals(buf, prev.seen)) changed++;
            // It keeps a copy, so the snapshot does not change if buf is written after this call.
            seen = buf.clone();
        }

        /**
         * These are empty so that the tap adds no sound and holds no state of its own.
         */
        @Override public void prepareForTick(int tick) { }
        @Override public void resetState() { }
        @Override public void release() { }
    }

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
        SoundEngine.loopEnabled = false;
        SoundEngine.masterVolume = 1;
    }

    static void draw(View root) {
        // Pending main-looper work is run first. The bitmap takes the root's size, so the root
        // must already be laid out, because createBitmap rejects a zero width or height.
        ShadowLooper.idleMainLooper();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0.
        v.dispatchTouchEvent(obtain(now, now, action, x, y, 0));
    }

    /** Taps v at (x, y), given as parts of its size. */
    static void tap(View v, float x, float y) {
        touch(v, ACTION_DOWN, x * v.getWidth(), y * v.getHeight());
        touch(v, ACTION_UP, x * v.getWidth(), y * v.getHeight());
    }

    /** Drags the thumb up by `part` of its travel and lets go. */
    static void drag(Slider slider, float part) {
        // The thumb is taken as 85% of the width, and travel is the rest of the height. y is the
        // thumb's centre for the current value, with value 1 at the top. Example: width 100,
        // height 400 and value 0.5 give thumb 85, travel 315 and y = 157.5 + 42.5 = 200.
        int thumb = (int) (slider.getWidth() * .85f), travel = slider.getHeight() - thumb;
        float y = (1 - slider.getValue()) * travel + thumb / 2f;
        touch(slider, ACTION_DOWN, 10, y);
        touch(slider, ACTION_MOVE, 10, y - part * travel);
        touch(slider, ACTION_UP, 10, y - part * travel);
    }

    /** Ruler mode (playhead, loop start, loop end), then a tap on bar `bar`. */
    void ruler(int mode, int bar) {
        // The control is treated as three equal parts and the ruler as 300 bars, and each tap
        // lands at the centre of its part. Bar 2, for example, is at 2.5 / 300 of the width.
        tap(activity.findViewById(R.id.arrangeRulerControl), (mode + 0.5f) / 3, 0.5f);
        tap(activity.findViewById(R.id.arrangeRulerView), (bar + 0.5f) / 300, 0.5f);
    }

    @Test
    public void playMixesTheTracksStopLoopAndRulerTakeEffect() throws Exception {
        // There is one more tap than there are tracks, inserted at indices 0, 2, 4 and so on, so
        // the list becomes tap, track 0, tap, track 1, …, tap. Every track sits between two taps.
        Tap[] taps = new Tap[engine.tracks.size() + 1];
        for (int i = 0; i < taps.length; i++) {
            taps[i] = new Tap();
            taps[i].prev = i > 0 ? taps[i - 1] : null;
            engine.tracks.add(2 * i, taps[i]);
        }
        draw(activity.getWindow().getDecorView());
        // Loop start goes to bar 1 and loop end to bar 2, then the playhead goes to bar 1, which
        // is tick 64.
        ruler(1, 1);
        ruler(2, 2);
        ruler(0, 1);
        assertEquals(1, SoundEngine.loopStart);
        assertEquals(2, SoundEngine.loopEnd);
        assertEquals(64, SoundEngine.playheadTick);

        View play = activity.findViewById(R.id.playButton);
        play.performClick();
        // Once the playhead passes tick 192, every tap after the first must have seen its track
        // change the buffer.
        TestApp.waitFor(() -> SoundEngine.playheadTick >= 3 * 64);
        for (int i = 1; i < taps.length; i++) assertTrue("track " + (i - 1), taps[i].changed > 0);

        play.performClick();
        // After stopping, the last tap must see only silence, and the playhead must stay where it
        // stopped.
        int stoppedAt = SoundEngine.playheadTick;
        Tap mix = taps[taps.length - 1];
        TestApp.waitFor(() -> Arrays.equals(mix.seen, new short[mix.seen.length]));
        assertArrayEquals(new short[mix.seen.length], mix.seen);
        assertEquals(stoppedAt, SoundEngine.playheadTick);

        activity.findViewById(R.id.loopButton).performClick();
        play.performClick();
        // With looping on, play starts from the stopped playhead. Waiting until it is below 192
        // shows that it jumped back into the loop.
        TestApp.waitFor(() -> SoundEngine.playheadTick < 3 * 64);
        int last = SoundEngine.playheadTick, wraps = 0;
        // The tick is polled every 10 ms for up to 1000 polls and must stay between 64 and 192.
        // The loop ends at the first wrap, so the assert requires that a wrap happened.
        for (int i = 0; i < 1000 && wraps == 0; i++) {
            Thread.sleep(10);
            int tick = SoundEngine.playheadTick;
            assertTrue("tick " + tick, tick >= 64 && tick <= 3 * 64);
            if (tick < last) wraps++;
            last = tick;
        }
        assertEquals(1, wraps);
    }

    /** stopPlayback, as the app calls it, returns within five seconds. */
    void assertStopReturns() throws Exception {
        // The thread is a daemon, so a stopPlayback that hangs does not keep the JVM alive. get
        // throws TimeoutException after five seconds, which fails the test.
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).submit(engine::stopPlayback).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theLastBarAndARenderErrorEndTheSequenceAndStopStillReturns() throws Exception {
        ImageToggle play = activity.findViewById(R.id.playButton);
        draw(activity.getWindow().getDecorView());
        // Playing from bar 299, the last bar on the ruler, must end the sequence: the button
        // unchecks, sequencing stops, and the playhead returns to the first bar.
        ruler(0, 299);
        play.performClick();
        TestApp.waitFor(() -> !play.isChecked());
        assertFalse(play.isChecked());
        assertFalse(SoundEngine.sequencing);
        assertTrue(SoundEngine.playheadTick < 64);
        assertStopReturns();

        engine.startPlayback();
        // This track throws while sequencing, and playback must still end with the button
        // unchecked and with stopPlayback returning.
        engine.tracks.add(new Tap() {
            @Override
            public void render(short[] buf, int n) {
                if (SoundEngine.sequencing) throw new IllegalStateException("render");
            }
        });
        play.performClick();
        TestApp.waitFor(() -> !play.isChecked());
        assertStopReturns();
    }

    @Test
    public void tempoCommitRestretchesClipsAndVolumeSliderSetsMasterVolume() throws Exception {
        AudioFileClip clip = (AudioFileClip) engine.tracks.get(3);
        int bpm = SoundEngine.bpm, slot = SoundEngine.slotSamples, length = clip.sampleCount;
        activity.findViewById(R.id.settingButton).performClick();
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        draw(panel);
        Slider volume = panel.findViewById(R.id.volumeSlider);
        drag(volume, 0.2f);
        assertTrue(SoundEngine.masterVolume > 1.2f);
        // The master volume must be exactly twice the slider's value, so the slider's full travel
        // covers volumes 0 to 2.
        assertEquals(volume.getValue() * 2, SoundEngine.masterVolume, 0);

        // A tempo change shows a progress dialog while the clips restretch. The test waits for
        // that dialog to close.
        drag(panel.findViewById(R.id.tempoSlider), 0.25f);
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !progress.isShowing());
        int tempo = SoundEngine.bpm;
        assertTrue(tempo > bpm);
        // The slot and the clip length both scale by old bpm / new bpm. Example: 120 to 150 bpm
        // turns a 1000-sample slot into 800. The slot must match within 1 sample and the clip
        // within 1%.
        assertEquals(slot * bpm / (float) tempo, SoundEngine.slotSamples, 1);
        assertTrue(clip.ready);
        assertEquals(length * bpm / (float) tempo, clip.sampleCount, length * 0.01f);
    }
}
