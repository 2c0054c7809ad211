/*
 * Checks that the first start installs the bundled sound pack and opens its demo, and that each
 * asset type loads from the asset dialogs. setUp starts MainActivity through TestApp, whose
 * settling loop lets the install and the demo load finish before any assert. The tests then read
 * files under AppPaths, SoundPacks.packOrder and the SoundEngine track list. The addTrack, tap and
 * dialogView helpers act on the latest shown dialog, so their calls must follow the order in which
 * the app opens dialogs.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormero.midimaker.engine.*;
import com.tormero.midimaker.view.SectionView;
import com.tormero.midimaker.view.SoundPackPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import project.AppPaths;
import project.SoundPacks;
import util.JsonFiles;

/** The bundled pack: installed and its demo opened on the first start, each asset type loaded from the asset dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SoundPackTest {
    /**
     * Folder name of the pack under AppPaths.samplesDir, and the tag of its plate in the pack
     * picker.
     */
    static final String PACK = "EssentialEDMSounds";
    /**
     * SoundEngine is a singleton shared by every test; TestApp.stop clears its tracks after each
     * one.
     */
    SoundEngine engine = SoundEngine.getInstance();
    MainActivity activity;

    @Before
    public void setUp() {
        activity = TestApp.start(null);
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void firstStartInstallsPackAndOpensDemoSecondReopensIt() throws Exception {
        String dir = AppPaths.samplesDir + PACK + "/";
        // The manifest is a JSON array whose "name" fields list the pack files; together with the
        // manifest and the cover, each one must exist as a writable copy.
        JSONArray manifest = JsonFiles.readArray(dir + "manifest");
        List<String> files = new ArrayList<>(Arrays.asList("manifest", "cover.png"));
        for (int i = 0; i < manifest.length(); i++) files.add(manifest.getJSONObject(i).getString("name"));
        for (String f : files) assertTrue(f, new File(dir + f).canWrite());
        assertTrue(new File(AppPaths.externalFolder + "EssentialEDM-Demo.json").exists());
        assertArrayEquals(new String[] {PACK}, SoundPacks.packOrder());
        // LastProject names the demo, which is what makes the second start reopen it.
        assertEquals("EssentialEDM-Demo", activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("LastProject", null));
        assertDemo();
        assertTrue(proPromptShown());

        // Riff.mid is deleted and the app restarted: the file stays missing, so the install does
        // not run again, while the pack order and the demo are unchanged and no pro prompt
        // appears.
        new File(dir + "Riff.mid").delete();
        TestApp.stop();
        // Clears the list of shown dialogs so that proPromptShown sees only the second start's
        // dialogs.
        ShadowDialog.reset();
        activity = TestApp.start(null);
        assertFalse(new File(dir + "Riff.mid").exists());
        assertArrayEquals(new String[] {PACK}, SoundPacks.packOrder());
        assertDemo();
        assertFalse(proPromptShown());
    }

    private void assertDemo() {
        // The demo's tracks come in a fixed order: sound font instrument, sample kit, sampler,
        // audio clip.
        assertEquals(4, engine.tracks.size());
        SoundFontInstrument font = (SoundFontInstrument) engine.tracks.get(0);
        assertTrue(font.loaded);
        assertEquals(12, ((MidiTrack) font.notes.get(0)).notes.size());
        SampleMixer kit = (SampleMixer) engine.tracks.get(1);
        assertEquals(3, kit.voices.size());
        for (SampleVoice voice : kit.voices) assertTrue(voice.loaded);
        // Every part of the kit's first note track must hold notes.
        for (NotePart part : ((NoteTrack) kit.notes.get(0)).parts) assertFalse(part.notes.isEmpty());
        SampleInstrument sampler = (SampleInstrument) engine.tracks.get(2);
        assertTrue(sampler.loaded);
        List<Note> notes = ((MidiTrack) sampler.notes.get(0)).notes;
        assertEquals(12, notes.size());
        for (Note note : notes) {
            // Keys must lie in 48..107; with the line below, each note must draw wider than 4 px.
            assertTrue(note.key >= 48 && note.key <= 107);
            // a section draws a note as a line of duration * tickWidth - 4 px
            assertTrue(note.duration * AppConfig.tickWidth > 4);
        }
        AudioFileClip clip = (AudioFileClip) engine.tracks.get(3);
        assertTrue(clip.ready);
        // The clip is ready only after its .sca file exists beside the loop file.
        assertTrue(new File(AppPaths.samplesDir + PACK + "/BassLoop240.pcm.sca").exists());
    }

    private boolean proPromptShown() {
        // Every shown dialog is scanned, not only the latest, because other dialogs can open after
        // the prompt; a match is an AlertDialog whose message equals the pro_prompt string.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && activity.getString(R.string.pro_prompt)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        return false;
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Adds a track of the kind's icon through the track creator; kinds 2 and 3 then choose the sound pack. */
    private Instrument addTrack(int icon) {
        activity.findViewById(R.id.addTrackButton).performClick();
        dialogView(icon).performClick();
        dialogView(R.id.createButton).performClick();
        if (icon == R.id.samplerIcon || icon == R.id.audioclipIcon) dialogView(R.id.soundPackButton).performClick();
        // New tracks are appended, so the created track is the last one.
        return engine.tracks.get(engine.tracks.size() - 1);
    }

    /** Taps the named row of the asset dialog; returns the names it lists. */
    private List<String> tap(String name) {
        ListView list = (ListView) dialogView(R.id.assetList);
        List<String> names = new ArrayList<>();
        // Rows of this dialog are maps holding the file name under "name", listed in the dialog's
        // order.
        for (int i = 0; i < list.getCount(); i++) names.add((String) ((Map) list.getItemAtPosition(i)).get("name"));
        shadowOf(list).performItemClick(names.indexOf(name));
        return names;
    }

    @Test
    public void eachAssetTypeLoadsFromAssetDialog() throws Exception {
        // An unregistered folder "Stray" and a registered name "Gone" that has no folder exist
        // before the picker is built; the picker then has two children, the first being the
        // bundled pack's plate.
        new File(AppPaths.samplesDir + "Stray").mkdirs();
        SoundPacks.register("Gone");
        SoundFontInstrument font = (SoundFontInstrument) addTrack(R.id.instrumentIcon);
        SoundPackPicker picker = (SoundPackPicker) dialogView(R.id.soundPackPicker);
        assertEquals(2, picker.getChildCount());
        ImageView plate = (ImageView) picker.getChildAt(0);
        assertEquals(PACK, plate.getTag());
        assertNotNull(plate.getDrawable());
        // The sound font list holds only SawLead.sf2; picking it loads the font and records the
        // pack as its folder.
        assertEquals(Arrays.asList("SawLead.sf2"), tap("SawLead.sf2"));
        assertTrue(font.loaded);
        assertEquals(PACK, font.folder);

        SampleMixer kit = (SampleMixer) addTrack(R.id.drumkitIcon);
        // The kit lists the four .pcm files; picking Snare.pcm loads it into voice 0 with category
        // 2.
        assertEquals(Arrays.asList("Kick.pcm", "Snare.pcm", "HiHat.pcm", "Pluck.pcm"), tap("Snare.pcm"));
        SampleVoice voice = kit.voices.get(0);
        assertTrue(voice.loaded);
        assertEquals("Snare.pcm", voice.fileName);
        assertEquals(2, voice.category);

        SampleInstrument sampler = (SampleInstrument) addTrack(R.id.samplerIcon);
        tap("Pluck.pcm");
        assertTrue(sampler.loaded);
        assertEquals("Pluck.pcm", sampler.fileName);

        File sca = new File(AppPaths.samplesDir + PACK + "/BassLoop240.pcm.sca");
        // Deleting the cached .sca makes the clip import rebuild it.
        sca.delete();
        AudioFileClip clip = (AudioFileClip) addTrack(R.id.audioclipIcon);
        assertEquals(Arrays.asList("BassLoop240.pcm"), tap("BassLoop240.pcm"));
        ShadowDialog.getLatestDialog().dismiss();
        // The rebuild finishes in the background after the dialog closes, so the test waits for
        // both the file and the ready flag.
        TestApp.waitFor(() -> sca.exists() && clip.ready);
        assertTrue(clip.ready);
        assertEquals(1, clip.loopBars);
        assertTrue(sca.exists());

        // The first section of track 0, the sound font track, which held 12 notes in the demo.
        MidiTrack section = (MidiTrack) engine.tracks.get(0).notes.get(0);
        SectionView view = find(activity.getWindow().getDecorView(), section);
        // A down then an up at (5, 5) selects the section, which the edit button then opens for
        // the MIDI import.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        activity.findViewById(R.id.editButton).performClick();
        activity.findViewById(R.id.importMidi).performClick();
        dialogView(R.id.soundPackButton).performClick();
        assertEquals(Arrays.asList("Riff.mid"), tap("Riff.mid"));
        // Importing Riff.mid replaces the 12 demo notes with the file's 8; the first has key 69
        // and duration 8.
        assertEquals(8, section.notes.size());
        assertEquals(69, section.notes.get(0).key);
        assertEquals(8, section.notes.get(0).duration);
    }

    /**
     * Depth-first search of the view tree for the SectionView whose section is the same object;
     * returns null when none matches.
     */
    private static SectionView find(View v, Track section) {
        if (v instanceof SectionView && ((SectionView) v).section == section) return (SectionView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SectionView found = find(((ViewGroup) v).getChildAt(i), section);
                if (found != null) return found;
            }
        return null;
    }
}
