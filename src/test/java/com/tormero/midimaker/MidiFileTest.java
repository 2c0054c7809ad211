/*
 * Robolectric tests of MIDI export and import from the piano roll, plus the rules
 * MidiTrack.loadFile applies when reading a file. edit sets the "ctft" preference, starts the app,
 * taps the first section whose instrument type is 0 and opens it for editing; it returns the
 * engine's selected MidiTrack. Each action is first tried without pro, where it must show the pro
 * prompt. TestApp.stop comes next, because edit starts a fresh app. write builds input files
 * through javax.sound.midi, and notes renders a track as startTick/duration/key strings so whole
 * note lists compare in one assertion.
 */
package com.tormero.midimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.view.NoteView;
import com.tormero.midimaker.view.SectionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import project.AppPaths;

/** Export and import of MIDI files from the piano roll, and the rules MidiTrack.loadFile reads them by. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MidiFileTest {
    private MainActivity activity;

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void exportMidiWritesNotesThatReadBack() throws Exception {
        // Without pro the export is refused with an alert titled by the action and carrying the
        // pro prompt.
        edit(false);
        click(R.id.exportMidi);
        assertRefused(R.string.export_midi);
        // The app is stopped before edit starts it again, this time as pro.
        TestApp.stop();
        MidiTrack section = edit(true);
        click(R.id.exportMidi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Song");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new MidiTrack reads the exported file, so the comparison does not lean on the
        // section's own notes.
        MidiTrack back = new MidiTrack();
        assertTrue(back.loadFile(AppPaths.exportDir + "Song.mid"));
        // The demo section holds 12 notes, so the equality below is not between two empty lists.
        assertEquals(12, section.notes.size());
        assertEquals(notes(section), notes(back));
        // a folder that is not there cannot be written
        click(R.id.exportMidi);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Missing/Song");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The failed write shows the export_failed toast.
        assertEquals(activity.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importMidiFromPackFillsSection() {
        MidiTrack section = edit(false);
        click(R.id.importMidi);
        // The sound-pack button fills the list with pack files, which pick finds by their "name"
        // map entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.soundPackButton).performClick();
        pick("Riff.mid");
        // Each entry is startTick/duration/key in the app's ticks, where a quarter note is 16
        // ticks, so every note here is an eighth of 8 ticks.
        assertEquals("[0/8/69, 8/8/72, 16/8/76, 24/8/72, 32/8/79, 40/8/76, 48/8/74, 56/8/72]", notes(section));
        assertShown(section);
    }

    @Test
    public void importMidiFromDeviceFillsSection() throws Exception {
        edit(false);
        click(R.id.importMidi);
        ShadowDialog.getLatestDialog().findViewById(R.id.externalButton).performClick();
        // Import from the device is also behind the pro lock.
        assertRefused(R.string.import_from_device);
        TestApp.stop();
        MidiTrack section = edit(true);
        // At 480 file ticks a quarter, key 60 at 0 for 480 and key 62 at 480 for 240 become 0/16
        // and 16/8, since 480 file ticks map to 16 app ticks (30 file ticks each).
        write(new File(AppPaths.midiPath, "Tune.mid"), 480, 60, 0, 480, 62, 480, 240);
        click(R.id.importMidi);
        ShadowDialog.getLatestDialog().findViewById(R.id.externalButton).performClick();
        pick("Tune.mid");
        assertEquals("[0/16/60, 16/8/62]", notes(section));
        assertShown(section);
    }

    @Test
    public void loadFilePairsNoteOffsByNoteNumberAtAnyResolution() throws Exception {
        // The same track is loaded twice: first a good file, then a corrupt one.
        MidiTrack track = new MidiTrack();
        // 120 ticks a quarter note: a chord, then a note repeated where the file has the next note-on first
        File file = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.mid"), 120,
                60, 0, 120, 64, 0, 120, 67, 180, 60, 67, 120, 60);
        // At 120 ticks a quarter, one app tick is 7.5 file ticks. The chord 60 and 64 from 0 to
        // 120 becomes 0/16 each. Key 67 at 120 for 60 becomes 16/8. Key 67 at 180 for 60 becomes
        // 24/8, even though its note-on sits at tick 180 before the earlier 67's velocity-0 off.
        assertTrue(track.loadFile(file.getPath()));
        assertEquals("[0/16/60, 0/16/64, 16/8/67, 24/8/67]", notes(track));
        // The file is overwritten with text, which loadFile must reject.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a MIDI file".getBytes());
        }
        assertFalse(track.loadFile(file.getPath()));
        // A failed load leaves the 4 notes from the earlier load in place.
        assertEquals(4, track.notes.size());
    }

    /** Starts the app, pro or not, selects the demo's instrument section and opens it in the piano roll. */
    private MidiTrack edit(boolean pro) {
        // "ctft" is the preference the pro lock reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putBoolean("ctft", pro).commit();
        activity = TestApp.start(null);
        SectionView view = instrumentSection((ViewGroup) activity.findViewById(R.id.canvasGroup));
        long t = SystemClock.uptimeMillis();
        // A down and up at (1,1) inside the section selects it; the Edit button then opens the
        // selection in the piano roll.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        click(R.id.editButton);
        return (MidiTrack) SoundEngine.getInstance().selectedNote;
    }

    /**
     * Depth-first search through nested groups for a SectionView whose instrument type is 0. It
     * returns the first match and null if there is none.
     */
    private static SectionView instrumentSection(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SectionView && ((SectionView) child).section.instrument.type == 0)
                return (SectionView) child;
            // The recursive call runs twice on a hit, and both calls return the same first match.
            if (child instanceof ViewGroup && instrumentSection((ViewGroup) child) != null)
                return instrumentSection((ViewGroup) child);
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the posted work, such as showing dialogs, before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private void assertRefused(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.pro_prompt), shadowOf(dialog).getMessage().toString());
    }

    /** Taps the row of the latest dialog's list that names the file. */
    private void pick(String name) {
        // The list holds File items when browsing the device and maps with a "name" key for packs;
        // when no row matches, nothing is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.assetList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof File ? ((File) item).getName() : ((Map<?, ?>) item).get("name")))
                list.performItemClick(null, i, i);
        }
    }

    private void assertShown(MidiTrack section) {
        ViewGroup roll = activity.findViewById(R.id.pianoRollView);
        // The piano roll must have exactly one child per note, and each child's NoteView must show
        // a note of the section.
        assertEquals(section.notes.size(), roll.getChildCount());
        for (int i = 0; i < roll.getChildCount(); i++)
            assertTrue(section.notes.contains(((NoteView) roll.getChildAt(i)).note));
    }

    private static String notes(MidiTrack track) {
        List<String> list = new ArrayList<>();
        for (Note n : track.notes) list.add(n.startTick + "/" + n.duration + "/" + n.key);
        return list.toString();
    }

    /** A one-track file at the resolution; each note is key, tick, length, and ends with a note-on of velocity 0. */
    private static File write(File file, int resolution, int... notes) throws Exception {
        // Uses PPQ timing, so resolution is ticks per quarter note.
        Sequence sequence = new Sequence(Sequence.PPQ, resolution);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i += 3) {
            // Each triple is key, start tick, length. A velocity-100 note-on is paired with a
            // velocity-0 note-on at start plus length, which loadFile must treat as the note's
            // end.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), notes[i + 1]));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 0), notes[i + 1] + notes[i + 2]));
        }
        // Writes the sequence as a type 0 MIDI file.
        MidiSystem.write(sequence, 0, file);
        return file;
    }
}
