/* Stand-in for the MIDI file library's tempo meta event, at tick 0; 120 bpm until a(bpm). */
package k;

import javax.sound.midi.MetaMessage;

import j.d_2;

public class n_2 extends d_2 {
    public n_2() {
        super(0, new MetaMessage());
        a(120);
    }

    public void a(float bpm) {
        int microsPerBeat = Math.round(60000000 / bpm);
        meta(0x51, new byte[] {(byte) (microsPerBeat >> 16), (byte) (microsPerBeat >> 8), (byte) microsPerBeat});
    }
}
