/*
 * Stand-in for the MIDI file library's Standard MIDI File: a resolution (ticks per quarter note)
 * and tracks. Reading and writing hand on to javax.sound.midi.
 */
package i;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import j.d_2;
import j.f_2;
import j.g_2;

public class a_2 {
    private final int resolution;
    private final List<b_2> tracks;

    public a_2(int resolution, List<b_2> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    public a_2(File file) throws IOException {
        Sequence sequence;
        try {
            sequence = MidiSystem.getSequence(file);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
        resolution = sequence.getResolution();
        tracks = new ArrayList<>();
        for (Track track : sequence.getTracks()) {
            b_2 events = new b_2();
            for (int n = 0; n < track.size(); n++) {
                long tick = track.get(n).getTick();
                MidiMessage message = track.get(n).getMessage();
                int command = message instanceof ShortMessage ? ((ShortMessage) message).getCommand() : 0;
                if (command == ShortMessage.NOTE_ON && ((ShortMessage) message).getData2() > 0) {
                    events.a(new g_2(tick, (ShortMessage) message));
                } else if (command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF) {
                    events.a(new f_2(tick, (ShortMessage) message));
                } else {
                    events.a(new d_2(tick, message));
                }
            }
            tracks.add(events);
        }
    }

    /** Writes a type 1 Standard MIDI File, one MTrk chunk per track. */
    public void a(File file) throws IOException {
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, resolution);
            for (b_2 events : tracks) {
                Track track = sequence.createTrack();
                for (d_2 event : events.b()) track.add(new MidiEvent(event.message, event.f()));
            }
            MidiSystem.write(sequence, 1, file);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }

    public List<b_2> e() {
        return tracks;
    }

    public int c() {
        return resolution;
    }
}
