package com.tormero.midimaker.engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pattern track. parts are kept index-aligned with the owning SampleMixer's voices.
 */
public class NoteTrack extends Track {
    public CopyOnWriteArrayList<NotePart> parts;

    public NoteTrack(){
        parts = new CopyOnWriteArrayList<NotePart>();
    }

    public NotePart lastPart(){
        // Throws when there are no parts.
        return parts.get(parts.size() - 1);
    }

    /**
     * bars is the end of the highest note tick (tick + 1) rounded up to whole 64-tick bars, and
     * never below 1. Ticks 64 and 127 both give 2.
     */
    @Override
    public void updateBars() {
            if (parts != null) {
                int tick = SoundEngine.TICKS_PER_BAR;
                for (NotePart part : parts) {
                    for (NoteEvent note : part.notes) {
                        if (note.tick + 1 > tick) {
                            tick = note.tick + 1;
                        }
                    }
                }
                // Round up to whole bars
                if (tick % SoundEngine.TICKS_PER_BAR != 0) {
                    bars = tick / SoundEngine.TICKS_PER_BAR + 1;
                } else {
                    bars = tick / SoundEngine.TICKS_PER_BAR;
                }
            }
    }

    @Override
    public void clearNotes(){
        for (NotePart part : parts){
            part.notes.clear();
        }
    }
}
