/*
 * Ties a SampleVoice to its notes; copy-on-write lets iteration run over a snapshot during edits.
 */
package com.tormero.midimaker.engine;

import java.util.concurrent.CopyOnWriteArrayList;

public class NotePart {
    public SampleVoice source;
    public CopyOnWriteArrayList<NoteEvent> notes;
    public NotePart(SampleVoice voice){
        this.source = voice;
        this.notes = new CopyOnWriteArrayList<NoteEvent>();
    }
}
