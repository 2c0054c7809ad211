/*
 * Each test starts MainActivity through TestApp with the demo loaded and then drives views with
 * synthetic touches and performClick. After every action it runs the paused main looper so that
 * posted and delayed work, such as long-press callbacks, takes place. Grid sizes are read from
 * AppConfig after start, because they are static and set during MainActivity's onCreate. tearDown
 * resets copyOnCreate, which one test turns on and would otherwise leak into later tests.
 */
package com.tormero.midimaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;

import com.tormero.midimaker.engine.*;
import com.tormero.midimaker.view.*;
import com.tormero.midimaker.widget.Slider;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The three editors and the arrangement lanes, driven from MainActivity with the demo loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EditorsTest {
    private MainActivity a;
    private final SoundEngine engine = SoundEngine.getInstance();
    private int bw, cw, kh;

    @Before
    public void setUp() {
        a = TestApp.start(null);
        bw = AppConfig.barWidth;
        cw = AppConfig.cellWidth;
        kh = AppConfig.keyHeight;
    }

    @After
    public void tearDown() {
        // AppConfig fields are static and outlive the activity, so they must be reset between
        // tests.
        AppConfig.copyOnCreate = false;
        TestApp.stop();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) a.findViewById(id);
    }

    private static void idle(long ms) {
        // Advances the looper clock, running any delayed callbacks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and event times are 0 and meta state is 0; only the action and position matter
        // here.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // Idling after the up lets click handlers that the view posts run before the test asserts.
        idle(50);
    }

    private View lane(int i) {
        // Lanes are the canvasGroup children in order; showing an envelope inserts a lane and
        // shifts the later ones.
        return ((ViewGroup) v(R.id.canvasGroup)).getChildAt(i);
    }

    private void click(int id) {
        v(id).performClick();
        idle(50);
    }

    @Test
    public void pianoRollAddsDeletesAndSetsVelocity() {
        // A tap in the middle of bar 0 selects the section there.
        tap(lane(0), bw / 2, 10);
        click(R.id.editButton);
        assertEquals(View.VISIBLE, v(R.id.pianoRollLayout).getVisibility());
        PianoRollView roll = v(R.id.pianoRollView);
        MidiTrack midi = (MidiTrack) engine.selectedNote;
        // The centre of cell 40, row 47; at gridZoom 1 a cell is 4 ticks, so the note should start
        // at tick 160, last one cell (4 ticks) and have key 60.
        float x = 40 * cw + cw / 2, y = 47 * kh + kh / 2;
        tap(roll, x, y);
        // The demo section has 12 notes, so the new one is appended at index 12.
        assertEquals(13, midi.notes.size());
        Note note = midi.notes.get(12);
        assertEquals(160, note.startTick);
        assertEquals(4, note.duration);
        assertEquals(60, note.key);

        touch(roll, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout opens the velocity panel instead of toggling the
        // note.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        touch(roll, MotionEvent.ACTION_UP, x, y);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        Slider slider = panel.findViewById(R.id.volumeSlider);
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        int h = slider.getHeight(), t = (int) (slider.getWidth() * .85f);
        // t is the thumb height and the thumb top is (h - t)(1 - velocity); with h 200, t 40 and
        // velocity 0.8 that is 32, so the press lands at 52, the thumb's centre.
        int thumb = (int) (h - t - note.velocity * (h - t));
        touch(slider, MotionEvent.ACTION_DOWN, 5, thumb + t / 2);
        touch(slider, MotionEvent.ACTION_MOVE, 5, h / 2);
        touch(slider, MotionEvent.ACTION_UP, 5, h / 2);
        assertEquals(0.5f, note.velocity, 0.02f);
        // a cancelled drag ends it: a later press off the thumb moves nothing
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), h, Bitmap.Config.ARGB_8888)));
        // After the cancel, a press at the very bottom is off the thumb, so the following move
        // must leave velocity unchanged.
        touch(slider, MotionEvent.ACTION_DOWN, 5, h / 2);
        touch(slider, MotionEvent.ACTION_MOVE, 5, h / 4);
        touch(slider, MotionEvent.ACTION_CANCEL, 5, h / 4);
        float held = note.velocity;
        touch(slider, MotionEvent.ACTION_DOWN, 5, h - 1);
        touch(slider, MotionEvent.ACTION_MOVE, 5, h / 2);
        assertEquals(held, note.velocity, 0);
        panel.dismiss();

        // A tap on an existing note deletes it.
        tap(roll, x, y);
        assertEquals(12, midi.notes.size());
        assertFalse(midi.notes.contains(note));

        View ruler = v(R.id.rulerView);
        Bitmap rb = Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888);
        ruler.draw(new Canvas(rb));
        int low = rb.getHeight() - 1;
        // At gridZoom 1 four cells make 16 ticks, a beat; the bottom pixel on the beat line must
        // differ from one two pixels to the right.
        assertNotEquals("beat divider", rb.getPixel(4 * cw + 2, low), rb.getPixel(4 * cw, low));
        Button scale = v(R.id.slotScaleButton);
        assertEquals(6 * cw / 4, roll.getChildAt(0).getWidth());
        // Cycles 2, 4, 1, ending back at zoom 1; the labels read 1/8, 1/16 and 1/4, and roll,
        // ruler and first child widths scale with the zoom.
        for (int zoom : new int[] {2, 4, 1}) {
            click(R.id.slotScaleButton);
            assertEquals("1/" + zoom * 4, scale.getText().toString());
            assertEquals(zoom * 64 * 16 * cw, roll.getWidth());
            assertEquals(roll.getWidth(), v(R.id.rulerView).getWidth());
            assertEquals(6 * cw * zoom / 4, roll.getChildAt(0).getWidth());
        }
        click(R.id.finishButton);
        assertEquals(View.VISIBLE, v(R.id.arrangeLayout).getVisibility());
    }

    @Test
    public void drumStepsToggleAndAddDrumAddsARow() {
        // Lane 1 is the demo's drum pattern, which has three rows.
        tap(lane(1), bw / 2, 10);
        click(R.id.editButton);
        ViewGroup rows = v(R.id.sequenceGroup);
        assertEquals(3, rows.getChildCount());
        SequenceView kick = (SequenceView) rows.getChildAt(0);
        int steps = kick.part.notes.size();
        // Cell 2 at zoom 1 is tick 8; a second tap on the same step removes it again.
        tap(kick, 2 * cw + cw / 2, 10);
        assertEquals(steps + 1, kick.part.notes.size());
        assertEquals(8, kick.part.notes.get(steps).tick);
        tap(kick, 2 * cw + cw / 2, 10);
        assertEquals(steps, kick.part.notes.size());

        NoteTrack pattern = (NoteTrack) engine.selectedNote;
        // Adding a drum adds a voice to the mixer and a part to the pattern, and the new row is
        // bound to that part.
        click(R.id.addDrumButton);
        assertEquals(4, rows.getChildCount());
        assertEquals(4, ((SampleMixer) pattern.instrument).voices.size());
        assertSame(((SequenceView) rows.getChildAt(3)).part, pattern.parts.get(3));
    }

    @Test
    public void envelopeClipIsCreatedAndEdited() {
        TrackRow row = (TrackRow) ((ViewGroup) v(R.id.trackGroup)).getChildAt(0);
        // Showing track 0's envelope inserts an EnvelopeCanvas as lane 1.
        row.envelopeButton.performClick();
        idle(50);
        View lane = lane(1);
        assertTrue(lane instanceof EnvelopeCanvas);
        Instrument track = engine.tracks.get(0);
        // A tap on an empty bar 6 adds a second clip starting at bar 6; the existing one is clip
        // 0.
        tap(lane, 6 * bw + bw / 2, 10);
        assertEquals(2, track.linearCurve.points.size());
        Segment clip = track.linearCurve.points.get(1);
        assertEquals(6, clip.startBar);
        tap(lane, bw / 2, 10);
        assertSame(track.linearCurve.points.get(0), engine.selectedEvent);
        tap(lane, 6 * bw + bw / 4, 10);
        assertSame(clip, engine.selectedEvent);
        click(R.id.editButton);
        EnvelopeEditView editor = v(R.id.envelopeEditView);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(64 * 16 * cw, v(R.id.rulerView).getWidth());
        // x 8 cells gives tick 32; three quarters down the height gives value 0.25, since values
        // rise towards the top.
        tap(editor, 8 * cw, editor.getHeight() * 0.75f);
        assertEquals(3, clip.points.size());
        assertEquals(32, clip.points.get(1).tick);
        assertEquals(0.25f, clip.points.get(1).value, 0.02f);
    }

    @Test
    public void laneTapCreatesClonesAndDeletesSections() {
        Instrument track = engine.tracks.get(2);
        ViewGroup lane = (ViewGroup) lane(2);
        // Child 1 is a section view; counting strongly red pixels checks that it drew its notes.
        View shown = lane.getChildAt(1);
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        int lit = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (Color.red(bitmap.getPixel(x, y)) > 0x80) lit++;
        assertTrue("the sampler section draws its notes", lit > 0);

        int views = lane.getChildCount();
        // A tap on empty bar 6 creates a blank section on this track.
        tap(lane, 6 * bw + bw / 2, 10);
        MidiTrack blank = (MidiTrack) engine.selectedNote;
        assertEquals(6, blank.startBar);
        assertEquals(0, blank.notes.size());
        assertSame(track, blank.instrument);

        tap(lane, bw / 2, 10);
        MidiTrack demo = (MidiTrack) engine.selectedNote;
        // Clone turns copyOnCreate on, so the next new section copies the selected demo section.
        click(R.id.cloneButton);
        assertTrue(AppConfig.copyOnCreate);
        tap(lane, 8 * bw + bw / 2, 10);
        MidiTrack copy = (MidiTrack) engine.selectedNote;
        assertEquals(8, copy.startBar);
        assertEquals(demo.notes.size(), copy.notes.size());
        Note from = demo.notes.get(3), to = copy.notes.get(3);
        assertNotSame(from, to);
        // Compared as one string so that a failure shows every field of both notes.
        assertEquals(from.startTick + ":" + from.duration + ":" + from.key + ":" + from.velocity,
                to.startTick + ":" + to.duration + ":" + to.key + ":" + to.velocity);
        // The blank section and the copy each added one view.
        assertEquals(views + 2, lane.getChildCount());

        click(R.id.deleteButton);
        // Confirms the deletion; afterwards only the demo and blank sections remain and nothing is
        // selected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(2, track.notes.size());
        assertFalse(track.notes.contains(copy));
        assertEquals(views + 1, lane.getChildCount());
        assertNull(engine.selectedNote);
    }
}
