/* Stand-in for the MIDI file library's note-on event; a() is the note number, e() the velocity. */
package j;

import javax.sound.midi.ShortMessage;

public class g_2 extends d_2 {
    public g_2(long tick, ShortMessage message) {
        super(tick, message);
    }

    public int a() {
        return ((ShortMessage) message).getData1();
    }

    public int e() {
        return ((ShortMessage) message).getData2();
    }
}
