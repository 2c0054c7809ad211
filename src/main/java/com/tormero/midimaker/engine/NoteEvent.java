/*
 * A drum hit at a tick; velocity becomes the voice's gain.
 */
package com.tormero.midimaker.engine;

public class NoteEvent {
    public int tick;
    public float velocity = 0.8f;

    public NoteEvent(int tick) {
        this.tick = tick;
    }
}
