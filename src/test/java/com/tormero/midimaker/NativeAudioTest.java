/*
 * Robolectric tests of the engine's native audio on the demo project. start sets the "ctft" pro
 * flag and starts MainActivity, and track returns the first engine Instrument of a given type.
 * peaks stops playback, then calls prepareForTick and render for each tick and records the loudest
 * sample, so each test can see which ticks make sound. Other tests check that the type-3 clip's
 * ".sca" file resizes with the tempo and that Export writes an MP3 whose frames add up to the
 * song's length.
 */
package com.tormero.midimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import project.AppPaths;

/** The native audio jobs on the demo: SoundFont and sampler tracks sound, a loop is stretched, Export writes MP3. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class NativeAudioTest {
    private MainActivity activity;

    private void start(boolean pro) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putBoolean("ctft", pro).commit();
        activity = TestApp.start(null);
    }

    @After
    public void stop() {
        TestApp.stop();
    }

    private static Instrument track(int type) {
        // Throws rather than returning null, so a demo without that type fails the test by name.
        for (Instrument t : SoundEngine.getInstance().tracks) if (t.type == type) return t;
        throw new AssertionError("no track of type " + type);
    }

    /** The loudest sample of each tick from 0, rendered alone tick by tick as the engine does. */
    private static int[] peaks(Instrument track, int ticks) {
        // Playback is stopped first so that only the calls below drive the track.
        SoundEngine.getInstance().stopPlayback();
        int[] peak = new int[ticks];
        // The buffer holds two shorts for each of the slotSamples samples that render is asked to
        // fill.
        short[] buf = new short[SoundEngine.slotSamples * 2];
        for (int tick = 0; tick < ticks; tick++) {
            track.prepareForTick(tick);
            // The buffer is cleared every tick, so each peak comes from that tick alone.
            Arrays.fill(buf, (short) 0);
            track.render(buf, SoundEngine.slotSamples);
            for (short s : buf) peak[tick] = Math.max(peak[tick], Math.abs(s));
        }
        return peak;
    }

    @Test
    public void soundFontTrackPlaysItsNotes() {
        start(false);
        // the lead's first note holds ticks 0..5
        for (int p : peaks(track(0), 6)) assertTrue(p > 100);
    }

    @Test
    public void samplerTrackPlaysItsNotes() {
        start(false);
        // the sampler's first chord starts at tick 8
        int[] peak = peaks(track(2), 12);
        // Ticks 0 to 7 must stay at or below 100 and ticks 8 to 11 above it, so the sampler is
        // silent before its chord.
        for (int tick = 0; tick < 12; tick++) assertEquals("tick " + tick, tick >= 8, peak[tick] > 100);
    }

    @Test
    public void loopClipIsStretchedToTheProjectTempo() throws Exception {
        start(false);
        AudioFileClip clip = (AudioFileClip) track(3);
        // The raw loop file is compared with its stretched ".sca" copy in the same folder.
        long raw = new File(AppPaths.samplesDir + clip.folder + "/" + clip.fileName).length();
        File sca = new File(AppPaths.samplesDir + clip.folder + "/" + clip.fileName + ".sca");
        // a 240 bpm loop in the 120 bpm demo, then the tempo set to 80
        assertEquals(raw * 240 / 120, sca.length(), raw / 100);
        activity.setTempo(80);
        // setTempo shows a progress dialog, and its closing marks the end of the re-stretch.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !progress.isShowing());
        // At 80 bpm the length becomes 240/80 = 3 × raw bytes.
        assertEquals(raw * 240 / 80, sca.length(), raw / 100);
        // sampleCount is the ".sca" length over 2, which is two bytes per sample.
        assertEquals(sca.length() / 2, clip.sampleCount);
    }

    @Test
    public void exportWritesAnMp3OfTheSongsLength() throws Exception {
        start(true);
        activity.findViewById(R.id.exportButton).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        ((EditText) panel.findViewById(R.id.inputBox)).setText("song");
        panel.findViewById(R.id.exportAudioButton).performClick();
        String done = activity.getString(R.string.export_success);
        // Waits for the export_success toast, which signals that the MP3 is written.
        TestApp.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        byte[] mp3 = Files.readAllBytes(new File(AppPaths.exportDir + "song.mp3").toPath());
        // The MPEG-1 layer III bitrate table in kbps, indexed by the top four bits of the third
        // header byte.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        // The MPEG-1 sample rates, indexed by bits 3 and 2 of the same byte.
        int[] rates = {44100, 48000, 32000};
        int frames = 0, pos = 0, rate = 0;
        while (pos + 4 <= mp3.length) {
            // Each frame must start with 0xFF followed by 0xFA or 0xFB: MPEG-1, layer III, with or
            // without CRC.
            assertTrue("MPEG-1 layer III frame at " + pos, (mp3[pos] & 0xff) == 0xff && (mp3[pos + 1] & 0xfe) == 0xfa);
            int b = mp3[pos + 2] & 0xff;
            rate = rates[(b >> 2) & 3];
            // The frame size is 144000 × kbps / rate plus the padding bit. For example, 128 kbps
            // at 44100 Hz gives 417 bytes, or 418 when padded.
            pos += 144000 * kbps[b >> 4] / rate + ((b >> 1) & 1);
            frames++;
        }
        // The frames must tile the whole file with no trailing bytes.
        assertEquals(mp3.length, pos);
        // The expected seconds: slots loopStart to loopEnd inclusive, each 64 × slotSamples
        // samples at 44100 Hz.
        double song = (SoundEngine.loopEnd - SoundEngine.loopStart + 1) * 64.0 * SoundEngine.slotSamples / 44100;
        // LAME adds under two frames of delay and padding
        assertEquals(song, frames * 1152.0 / rate, 0.1);
    }

    @Test
    public void exportIsRefusedBehindTheProLock() {
        start(false);
        activity.findViewById(R.id.exportButton).performClick();
        assertEquals(activity.getString(R.string.pro_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No shown dialog may hold the export-audio button, so the export panel never opened.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.exportAudioButton));
    }
}
