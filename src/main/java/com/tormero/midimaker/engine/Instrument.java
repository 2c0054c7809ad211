/*
 * Base class for a track that the sound engine mixes. It holds the track's mix settings, a fixed
 * chain of five effect filters, and three envelopes, of which curveType picks one. It also keeps a
 * list of its notes. Subclasses implement four hooks: prepareForTick, called once per tick before
 * render adds frames to the shared buffer; resetState, called when sequencing stops; and release,
 * called when the track is dropped.
 */
package com.tormero.midimaker.engine;

import audio.filters.AudioFilter;
import com.tormero.midimaker.engine.filters.ChorusFilter;
import audio.filters.CombFilter;
import audio.filters.MoogFilter;
import audio.filters.PwmOscillator;
import audio.filters.Reverb;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Instrument {

    public static final int TYPE_INSTRUMENT = 0;
    public static final int TYPE_DRUM = 1;
    public static final int TYPE_SAMPLE = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int CURVE_LINEAR = 0;
    public static final int CURVE_UP = 1;
    public static final int CURVE_DOWN = 2;
    public static final int SOURCE_SYNTH = 0;
    public static final int SOURCE_SAMPLE = 1;
    public static final int SOURCE_FILE = 2;
    public static final int FILTER_COUNT = 5;

    public boolean soloed;
    public boolean envelopeShown;
    /**
     * Starts at -1, which matches none of the TYPE_ constants. The engine's type checks skip the
     * track until a subclass sets a real type.
     */
    public int type = -1;
    public int muteState;
    public float volume = 0.8f;
    public float pan = 0.5f;
    public int curveType = CURVE_LINEAR;
    public int colorIndex;
    public Envelope linearCurve;
    public Envelope curveUp;
    public Envelope curveDown;
    /**
     * A copy-on-write list, so one thread can iterate it while another adds or removes notes
     * without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Track> notes;
    public AudioFilter[] effects;

    Instrument() {
        // Math.random() is in [0, 1), so the truncated product is a colour index from 0 to 4.
        colorIndex = (int) (Math.random() * 5);
        // The order is fixed. The engine calls setTick on each effect in array order, once per
        // tick.
        effects = new AudioFilter[FILTER_COUNT];
        effects[0] = new CombFilter();
        effects[1] = new Reverb();
        effects[2] = new ChorusFilter();
        effects[3] = new PwmOscillator();
        effects[4] = new MoogFilter();

        linearCurve = new Envelope(false);
        curveUp = new Envelope(true);
        curveDown = new Envelope(true);

        notes = new CopyOnWriteArrayList<>();
    }

    /**
     * Sets the note's back-reference to this instrument before the note enters the list.
     */
    public void addNote(Track note) {
        note.instrument = this;
        notes.add(note);
    }

    public void removeNote(Track note) {
        notes.remove(note);
    }

    /**
     * Any curveType outside the three CURVE_ constants falls back to the linear envelope.
     */
    public Envelope getCurve() {
        Envelope result;
        switch (curveType) {
            case CURVE_LINEAR:
                result = linearCurve;
                break;
            case CURVE_UP:
                result = curveUp;
                break;
            case CURVE_DOWN:
                result = curveDown;
                break;
            default:
                result = linearCurve;
        }
        return result;
    }

    /**
     * buf holds sampleCount interleaved stereo frames, 2*sampleCount shorts. It is shared by every
     * track in the same pass.
     */
    public abstract void render(short[] buf, int sampleCount);

    /**
     * Runs once for each distinct tick, from the render thread during playback and from the export
     * loop during MP3 export.
     */
    public abstract void prepareForTick(int currentTick);

    public abstract void resetState();

    public abstract void release();

}
