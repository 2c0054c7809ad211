/*
 * Exercises track jobs from MainActivity on the demo project: loading a wav into the sampler,
 * importing audio clips through MediaExtractor and MediaCodec shadows, mute and solo, deleting a
 * track, envelope modes, resets, the pitch bend range and the exit on back. Each test calls start,
 * which writes "ctft" before TestApp.start builds the activity. The click and touch helpers then
 * idle the main looper after each event, so posted UI work lands before the asserts. The demo's
 * four tracks fill rows 0 to 3 of trackGroup and canvasGroup, and tearDown stops the engine.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.*;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.*;
import android.widget.*;

import com.tormero.midimaker.engine.*;
import com.tormero.midimaker.view.*;
import com.tormero.midimaker.widget.*;

import java.io.*;
import java.nio.*;
import java.security.Permission;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import project.AppPaths;

/** Track jobs from MainActivity with the demo loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TrackJobsTest {
    private MainActivity a;
    private final SoundEngine engine = SoundEngine.getInstance();

    private void start(boolean pro) {
        // Written before the activity is built so it reads the flag on create; the tests pass
        // false to reach the locked paths and true for the pro ones.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putBoolean("ctft", pro).commit();
        a = TestApp.start(null);
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static void click(View v) {
        v.performClick();
        // Idling after the click runs whatever the click posted, such as a dialog being shown.
        ShadowLooper.idleMainLooper();
    }

    private void press(int id) {
        click(a.findViewById(id));
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void answer(int which) {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
    }

    private ViewGroup group(int id) {
        return a.findViewById(id);
    }

    private TrackRow row(int i) {
        return (TrackRow) group(R.id.trackGroup).getChildAt(i);
    }

    private static void touch(View v, float x, float... ys) {
        for (int i = 0; i < ys.length; i++) {
            // Action 0 is down, 1 is up and 2 is move; the first y is down, the last is up and any
            // between are moves, so touch(v, x, 5, 5) sends a down and an up at y 5.
            MotionEvent e = MotionEvent.obtain(0, 0, i == 0 ? 0 : i == ys.length - 1 ? 1 : 2, x, ys[i], 0);
            v.dispatchTouchEvent(e);
            // Each event goes back to the MotionEvent pool once it has been dispatched.
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    private void tapLane(int i) {
        // Taps y 10 at the middle of the first bar of canvas lane i.
        touch(group(R.id.canvasGroup).getChildAt(i), AppConfig.barWidth / 2, 10, 10);
    }

    private static void draw(View v) {
        // Renders v offscreen into a bitmap of its own size; the tests call this on a control
        // before they touch it.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static List<String> pick(String name) {
        ListView list = (ListView) dialogView(R.id.assetList);
        List<String> names = new ArrayList<>();
        // Rows of the device browser are File objects, unlike the map rows of the sound-pack
        // dialog, so names come from getName.
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        shadowOf(list).performItemClick(names.indexOf(name));
        return names;
    }

    /** A wav in the browser's root; returns its samples. */
    private static byte[] wav(String name, int frames, short... frame) throws IOException {
        // Little-endian 16-bit samples, frames × channels × 2 bytes; for example 44 frames of 100
        // shorts take 8800 bytes.
        ByteBuffer b = ByteBuffer.allocate(frames * frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) for (short s : frame) b.putShort(s);
        try (FileOutputStream out = new FileOutputStream(new File(AppPaths.rootPath, name))) {
            // 44 zero bytes sit where a canonical WAV header goes; the returned array holds only
            // the samples.
            out.write(new byte[44]);
            out.write(b.array());
        }
        return b.array();
    }

    @Test
    public void samplerLoadsAWavFromTheDevice() throws Exception {
        start(false);
        click(row(2).trackButton);
        click(dialogView(R.id.trackLoadButton));
        // Without pro, the load button opens an alert titled load_instrument_sound instead of the
        // source chooser.
        assertEquals(a.getString(R.string.load_instrument_sound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TestApp.stop();
        start(true);
        short[] tone = new short[100];
        // One sine period every 100 samples at amplitude 12000.
        for (int i = 0; i < 100; i++) tone[i] = (short) (12000 * Math.sin(i * Math.PI / 50));
        wav("tone.wav", 44, tone);
        wav("tone.mp3", 1, tone);
        SampleInstrument sampler = (SampleInstrument) engine.tracks.get(2);
        click(row(2).trackButton);
        click(dialogView(R.id.trackLoadButton));
        click(dialogView(R.id.externalButton));
        // Both tone files sit in the root, but only tone.wav is listed; picking it sets the
        // sampler's filePath.
        assertFalse(pick("tone.wav").contains("tone.mp3"));
        assertEquals(AppPaths.rootPath + "/tone.wav", sampler.filePath);
        engine.stopPlayback();
        sampler.noteOn(60, 127);
        short[] buf = new short[SoundEngine.slotSamples * 2];
        sampler.render(buf, SoundEngine.slotSamples);
        int peak = 0;
        for (short s : buf) peak = Math.max(peak, s);
        // A peak above 100 after note 60 shows that the loaded wav sounds.
        assertTrue(peak > 100);
    }

    /** Adds an audio clip track and imports the named file from the device into it. */
    private AudioFileClip importClip(String name) throws Exception {
        press(R.id.addTrackButton);
        click(dialogView(R.id.audioclipIcon));
        click(dialogView(R.id.createButton));
        click(dialogView(R.id.externalButton));
        AudioFileClip clip = (AudioFileClip) engine.tracks.get(engine.tracks.size() - 1);
        // Resetting makes the latest toast null, so waitFor ends only on this import's toast.
        ShadowToast.reset();
        pick(name);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return clip;
    }

    @Test
    public void audioClipImportDecodesResamplesAndMixesToMono() throws Exception {
        start(true);
        // Registers song.wav with the extractor as raw audio at 48000 Hz and 2 channels, holding
        // the wav's samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppPaths.rootPath + "/song.wav"),
                MediaFormat.createAudioFormat("audio/raw", 48000, 2), wav("song.wav", 9600, (short) 1000, (short) 3000));
        // The raw decoder copies each input buffer to output unchanged, with 4096-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AudioFileClip clip = importClip("song.wav");
        // The imported clip is appended after the demo's four tracks, at index 4.
        assertSame(engine.tracks.get(4), clip);
        assertEquals(a.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // 9600 frames at 48 kHz are 8820 at 44.1 kHz; mono is the mean of the sides
        assertEquals(8820, clip.sampleCount);
        // getShort takes a byte offset, so 2 * 4410 reads sample 4410, which should be close to
        // 2000, the mean of 1000 and 3000, within 20.
        assertEquals(2000, clip.data.getShort(2 * 4410), 20);
        // reloading the clip's sound asks for its source again
        click(row(4).trackButton);
        click(dialogView(R.id.trackLoadButton));
        // The chooser with externalButton shows again, so the clip's source can be picked anew.
        assertNotNull(dialogView(R.id.externalButton));
    }

    @Test
    public void muteAndSoloKeepTheUsersMute() {
        start(false);
        Instrument lead = engine.tracks.get(0);
        // Solo lead, then toggling its mute twice, leaves it unmuted; with track 1 soloed, lead's
        // own mute stays 1 after lead unsolos, and still stays 1 after track 1 unsolos.
        click(row(0).soloButton);
        click(row(0).muteButton);
        click(row(0).muteButton);
        assertEquals("a soloed track unmutes to play", 0, lead.muteState);
        click(row(1).soloButton);
        click(row(0).muteButton);
        click(row(0).soloButton);
        assertEquals(1, lead.muteState);
        click(row(1).soloButton);
        assertEquals("the user's mute outlasts the solos", 1, lead.muteState);
    }

    /** A decoder that, as on a device, now and then has no input buffer free. */
    @Implements(MediaCodec.class)
    public static class BusyDecoder extends ShadowMediaCodec {
        /**
         * Counts dequeue calls on this shadow instance.
         */
        private int calls;

        @Override
        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // Calls 2, 5, 8 and so on report no free input buffer with -1, so the import must
            // retry until a buffer comes free.
            return calls++ % 3 == 2 ? -1 : super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    /** An extractor that, as on a device, refuses a file that it finds no track in. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor extends ShadowMediaExtractor {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            // The file has no track unless it was registered with addTrack; the IOException goes
            // out through raise.
            if (getTrackCount() == 0) DeviceExtractor.<RuntimeException>raise(new IOException("no track in " + path));
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = {BusyDecoder.class, DeviceExtractor.class})
    public void audioClipImportWaitsForABusyDecoderAndRefusesAFileItCannotRead() throws Exception {
        start(true);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppPaths.rootPath + "/beat.wav"),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), wav("beat.wav", 4410, (short) 1000));
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // notes.wav is never registered with the extractor, so DeviceExtractor refuses it: the
        // import fails and the clip is not ready.
        wav("notes.wav", 10, (short) 1);
        assertFalse(importClip("notes.wav").ready);
        assertEquals(a.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        AudioFileClip clip = importClip("beat.wav");
        assertEquals(a.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(4410, clip.sampleCount);
    }

    @Test
    public void longPressDeleteTrackRemovesItEverywhere() {
        start(false);
        // Copies tracks 1 to 3 before the delete; after it, the engine's list must equal them in
        // order.
        List<Instrument> rest = new ArrayList<>(engine.tracks.subList(1, 4));
        click(row(0).envelopeButton);
        // Opens the envelope row and taps lane 0 so the edit button is showing before the delete.
        tapLane(0);
        row(0).trackButton.performLongClick();
        // Item 0 of the long-press menu deletes the track.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        assertEquals(rest, engine.tracks);
        assertEquals(View.GONE, a.findViewById(R.id.editButton).getVisibility());
        // Row and canvas groups both shrink to three and stay aligned with the engine's tracks.
        assertEquals(3, group(R.id.trackGroup).getChildCount());
        assertEquals(3, group(R.id.canvasGroup).getChildCount());
        for (int i = 0; i < 3; i++) {
            assertSame(rest.get(i), row(i).track);
            assertSame(rest.get(i), ((SectionCanvas) group(R.id.canvasGroup).getChildAt(i)).track);
        }
    }

    @Test
    public void envelopeModeSwitchesTheCurveTheLaneShows() {
        start(false);
        Instrument lead = engine.tracks.get(0);
        click(row(0).envelopeButton);
        // Opening track 0's envelope puts an EnvelopeRow at row 1, with its lane at canvas index
        // 1.
        SegmentControl mode = ((EnvelopeRow) group(R.id.trackGroup).getChildAt(1)).modeSelector;
        ViewGroup lane = (ViewGroup) group(R.id.canvasGroup).getChildAt(1);
        draw(mode);
        // The selector is split into three equal segments, each touched at its centre; the modes
        // go 1, 2, then 0.
        int w = mode.getWidth() / 3, bw = AppConfig.barWidth;
        for (int m : new int[] {1, 2, 0}) {
            touch(mode, m * w + w / 2, 5, 5);
            assertEquals(m, lead.curveType);
            assertEquals(View.GONE, a.findViewById(R.id.editButton).getVisibility());
            // an editing layer, then the clips: the lead has one volume clip
            assertEquals(m == 0 ? 2 : 1, lane.getChildCount());
            // In mode 1, a tap at the middle of bar 6 adds the single point that curveUp holds at
            // the end.
            if (m == 1) touch(lane, 6 * bw + bw / 2, 10, 10);
        }
        assertEquals(1, lead.curveUp.points.size());
    }

    @Test
    public void resetClearsTheSectionAndTheClip() {
        start(false);
        tapLane(0);
        // Tapping lane 0 selects its section, which the engine exposes as selectedNote.
        MidiTrack section = (MidiTrack) engine.selectedNote;
        press(R.id.editButton);
        press(R.id.resetButton);
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(0, section.notes.size());
        assertEquals(0, group(R.id.pianoRollView).getChildCount());
        press(R.id.finishButton);
        Segment clip = openClip();
        press(R.id.resetButton);
        answer(Dialog.BUTTON_POSITIVE);
        // A reset clip keeps two points, the first at value 0.8.
        assertEquals(2, clip.points.size());
        assertEquals(0.8f, clip.points.get(0).value, 0);
    }

    /** Opens the lead's volume clip in the envelope editor. */
    private Segment openClip() {
        click(row(0).envelopeButton);
        // With the envelope row open, canvas index 1 is the envelope lane, so this tap selects the
        // volume clip.
        tapLane(1);
        press(R.id.editButton);
        return engine.selectedEvent;
    }

    @Test
    public void pitchRangeButtonSetsTheBendRange() {
        start(false);
        SoundFontInstrument lead = (SoundFontInstrument) engine.tracks.get(0);
        openClip();
        press(R.id.pitchRangeButton);
        Slider slider = (Slider) dialogView(R.id.volumeSlider);
        draw(slider);
        int h = slider.getHeight(), t = (int) (slider.getWidth() * .85f);
        // The first y is computed from the slider's current value so the drag starts on it; the
        // drag then moves to mid-height and releases there, leaving a value of about 0.5.
        touch(slider, 5, (int) ((h - t) * (1 - slider.getValue())) + t / 2, h / 2, h / 2);
        assertEquals(0.5f, slider.getValue(), 0.02f);
        // The bend range is 72 × value, truncated, so a value of 0.5 gives 36.
        assertEquals((int) (72 * slider.getValue()), lead.pitchBendRange);
    }

    private static boolean rendering() {
        // The render thread is the one named after the SoundEngine class.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(SoundEngine.class.getName()));
    }

    @Test
    public void backConfirmStopsClearsAndExits() throws Exception {
        start(false);
        assertTrue(rendering());
        // Back only shows the confirm dialog; the exit comes with its positive answer.
        a.onBackPressed();
        int[] exit = {-1};
        // keeps the test JVM through System.exit
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the finally block remove this manager again; only
            // exit is refused, after its status is recorded.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException();
            }
        });
        try {
            answer(Dialog.BUTTON_POSITIVE);
        } catch (SecurityException e) {
        } finally {
            // Restored even when exit was refused, so later tests run without the manager.
            System.setSecurityManager(null);
        }
        // Exit status 0, the activity finishing, an empty track list and, after a wait, no render
        // thread.
        assertEquals(0, exit[0]);
        assertTrue(a.isFinishing());
        assertEquals(0, engine.tracks.size());
        TestApp.waitFor(() -> !rendering());
        assertFalse(rendering());
    }
}
