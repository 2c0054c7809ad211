/*
 * Stand-in for the MIDI file library's event: one javax.sound.midi message at a tick. Events the
 * library has no class for (controllers, end of track, ...) are read as plain d_2.
 */
package j;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

public class d_2 {
    private final long tick;
    public final MidiMessage message;

    public d_2(long tick, MidiMessage message) {
        this.tick = tick;
        this.message = message;
    }

    public long f() {
        return tick;
    }

    /** Sets the meta message of a tempo or time signature event. */
    protected void meta(int type, byte[] data) {
        try {
            ((MetaMessage) message).setMessage(type, data, data.length);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
