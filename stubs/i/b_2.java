/*
 * Stand-in for the MIDI file library's track: its events in tick order. At the same tick note-offs
 * come before the other events, so a note ending where the next one starts is closed first.
 */
package i;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

import j.d_2;
import j.f_2;
import j.g_2;

public class b_2 {
    private final List<d_2> events = new ArrayList<>();

    public void a(d_2 event) {
        int i = events.size();
        while (i > 0 && order(events.get(i - 1)) > order(event)) i--;
        events.add(i, event);
    }

    /** Inserts a note-on at tick and its note-off at tick + duration. */
    public void a(int channel, int key, int velocity, long tick, long duration) {
        try {
            a(new g_2(tick, new ShortMessage(ShortMessage.NOTE_ON, channel, key, velocity)));
            a(new f_2(tick + duration, new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0)));
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<d_2> b() {
        return events;
    }

    public boolean b(d_2 event) {
        return events.remove(event);
    }

    private static long order(d_2 event) {
        return event.f() * 2 + (event instanceof f_2 ? 0 : 1);
    }
}
