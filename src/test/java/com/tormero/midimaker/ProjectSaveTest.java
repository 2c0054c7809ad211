/*
 * Robolectric tests of project saving. save taps Save, types the name into the alert, confirms,
 * waits for the progress dialog to close, then returns the written JSON file parsed and printed
 * again. Without pro, Save shows the pro prompt and the project folder stays empty. With pro, the
 * demo is changed (mute, solo, envelope clips) and saved, checked for those fields, then reloaded
 * into a new MainActivity through "Project" and "IsDemo" extras. The reloaded project must save
 * the same JSON, and a save that fails must leave the earlier file unchanged.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tormero.midimaker.engine.*;
import com.tormero.midimaker.view.TrackRow;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import project.AppPaths;
import util.JsonFiles;

/** Save behind the pro lock; a saved project reloaded into a new MainActivity saves the same again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ProjectSaveTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static String save(MainActivity a, String name) throws Exception {
        a.findViewById(R.id.saveButton).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !progress.isShowing());
        // Comparing parsed-and-printed JSON makes the later equality checks independent of how the
        // file's whitespace was written.
        return JsonFiles.load(AppPaths.projectFolder + name + AppPaths.projectExtension).toString();
    }

    @Test
    public void saveIsRefusedBehindTheProLock() {
        MainActivity a = TestApp.start(null);
        a.findViewById(R.id.saveButton).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.pro_prompt), shadowOf(prompt).getMessage().toString());
        // A refused save writes no file into the project folder.
        assertEquals(0, new File(AppPaths.projectFolder).list().length);
    }

    @Test
    public void savedProjectReloadsEveryTrackType() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putBoolean("ctft", true).commit();
        MainActivity a = TestApp.start(null);
        ViewGroup rows = a.findViewById(R.id.trackGroup);
        ((TrackRow) rows.getChildAt(0)).muteButton.performClick();
        ((TrackRow) rows.getChildAt(2)).soloButton.performClick();
        Instrument drums = SoundEngine.getInstance().tracks.get(1);
        // One clip goes into each of the second track's two envelopes, so the saved pitch and pan
        // envelopes both have state true and a non-empty clips list.
        for (Envelope env : new Envelope[] {drums.curveUp, drums.curveDown}) {
            Segment clip = new Segment(2, 1);
            clip.instrument = drums;
            clip.resetPoints();
            env.points.add(clip);
        }
        String saved = save(a, "My Song");
        // Each key is matched as a substring of the printed JSON.
        for (String key : new String[] {"\"muteState\":1", "\"solo\":true", "\"style\":3", "\"lengthBar\":1",
                "\"positionSlot\":56", "\"note\":64", "\"index\":1",
                "pitchEnvelope\":{\"state\":true,\"clips\":[{", "panEnvelope\":{\"state\":true,\"clips\":[{"})
            assertTrue(key, saved.contains(key));

        TestApp.stop();
        // "Project" names the saved file and IsDemo false makes MainActivity load it rather than a
        // demo.
        MainActivity b = TestApp.start(new Intent(a, MainActivity.class).putExtra("Project", "My Song").putExtra("IsDemo", false));
        // All four demo tracks must come back.
        assertEquals(4, SoundEngine.getInstance().tracks.size());
        // Saving the reloaded project under a new name gives JSON equal to the first save.
        assertEquals(saved, save(b, "Again"));
        // A NaN volume makes the next save fail; the file "Again" must still hold the previous
        // good content.
        SoundEngine.getInstance().tracks.get(0).volume = Float.NaN;
        assertEquals("a failed save keeps the last good file", saved, save(b, "Again"));
    }
}
