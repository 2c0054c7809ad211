package com.tormero.midimaker.engine;

/**
 * One piano-roll note. startTick and duration count ticks from the section start, 64 per bar; key
 * is the MIDI note number and velocity the gain 0..1.
 */
public class Note {
    public int startTick;
    public int duration;
    public int key;
    public float velocity = 0.8f;

    public Note(int startTick, int duration, int key) {
        this.startTick = startTick;
        this.duration = duration;
        this.key = key;
    }
}
