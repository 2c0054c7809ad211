/*
 * Stand-in for the MIDI file library's note-off event; a() is the note number. A note-on with
 * velocity 0 is read as a note-off, as MIDI means it.
 */
package j;

import javax.sound.midi.ShortMessage;

public class f_2 extends d_2 {
    public f_2(long tick, ShortMessage message) {
        super(tick, message);
    }

    public int a() {
        return ((ShortMessage) message).getData1();
    }
}
