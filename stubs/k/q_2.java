/* Stand-in for the MIDI file library's time signature meta event, at tick 0; 4/4 until a(...). */
package k;

import javax.sound.midi.MetaMessage;

import j.d_2;

public class q_2 extends d_2 {
    public q_2() {
        super(0, new MetaMessage());
        a(4, 4, 24, 8);
    }

    /** meter: MIDI clocks per metronome click; division: 32nd notes per quarter note. */
    public void a(int num, int den, int meter, int division) {
        meta(0x58, new byte[] {(byte) num, (byte) Integer.numberOfTrailingZeros(den), (byte) meter, (byte) division});
    }
}
