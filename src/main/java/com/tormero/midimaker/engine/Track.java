package com.tormero.midimaker.engine;

/**
 * Ticks run at 64 per bar. bars is the loop length, repeated across barCount bars.
 */
public abstract class Track {
    public Instrument instrument; // instrument to play
    public int startBar; // start position, in bars
    public int barCount; // number of bars in total
    public int bars=1; // number of bars (in each loop)

    public abstract void updateBars();
    public abstract void clearNotes();
}
