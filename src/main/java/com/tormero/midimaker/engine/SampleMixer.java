/*
 * Drum instrument that plays several SampleVoice objects from note tracks. Each NoteTrack in notes
 * holds one NotePart per voice, in the same order as voices, which addVoice, removeVoice and
 * attachTo keep in step, and prepareForTick relies on that order to map a part to its voice. On
 * each tick it moves the volume and pan curves and restarts, through setGain, each voice that has
 * a note on that tick. render then sums the voices into a mono block, runs the effects and pans
 * the result into the stereo buffer.
 */
package com.tormero.midimaker.engine;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SampleMixer extends Instrument {
    /**
     * Order matters: index i here matches part i of every NoteTrack.
     */
    public CopyOnWriteArrayList<SampleVoice> voices;

    public SampleMixer(){
        super();
        type = TYPE_DRUM;
        voices = new CopyOnWriteArrayList<>();
    }

    /**
     * Appends a matching part to every existing track, so track parts stay aligned with voices.
     */
    public void addVoice(SampleVoice voice){
        voices.add(voice);
        for (Track n : notes){
            NoteTrack t = (NoteTrack)n;
            NotePart np = new NotePart(voice);
            t.parts.add(np);
        }
    }

    /**
     * Removes at most one part per track, the first whose source is this voice; removing inside
     * the loop works because the copy-on-write iterator walks a snapshot.
     */
    public void removeVoice(SampleVoice voice){
        for (Track n: notes){
            NoteTrack t = (NoteTrack)n;
            for (NotePart part: t.parts){
                if (part.source == voice){
                    t.parts.remove(part);
                    break;
                }
            }
        }
        voices.remove(voice);
    }

    /**
     * Gives a new track one empty part per voice, in voice order.
     */
    public void attachTo(NoteTrack track){
        for (SampleVoice voice : voices){
            NotePart part = new NotePart(voice);
            track.parts.add(part);
        }
    }

    @Override
    public void prepareForTick(int tick) {
            // A point landing exactly on the offset within a segment starts a ramp to the next
            // point, the last point stops it, a segment's end tick stops the curve, and only the
            // first segment covering tick counts.
            for (Iterator<Segment> i = linearCurve.points.iterator(); i.hasNext(); ) {
                Segment event = i.next();
                if (tick == (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                    linearCurve.stop();
                }
                if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                        tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                    int offset = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) % (event.bars * SoundEngine.TICKS_PER_BAR);
                    for (int j = 0; j < event.points.size(); j++) {
                        if (event.points.get(j).tick == offset) {
                            if (j + 1 < event.points.size()) {
                                linearCurve.setSegment(event.points.get(j), event.points.get(j + 1));
                                break;
                            } else {
                                linearCurve.stop();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            for (Iterator<Segment> i = curveDown.points.iterator(); i.hasNext(); ) {
                Segment event = i.next();
                if (tick == (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                    curveDown.stop();
                }
                if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                        tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                    int offset = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) % (event.bars * SoundEngine.TICKS_PER_BAR);
                    for (int j = 0; j < event.points.size(); j++) {
                        if (event.points.get(j).tick == offset) {
                            if (j + 1 < event.points.size()) {
                                curveDown.setSegment(event.points.get(j), event.points.get(j + 1));
                                break;
                            } else {
                                curveDown.stop();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // Tick within its bar, combined below with the bar index in the pattern.
            int offset = tick % SoundEngine.TICKS_PER_BAR;
            for (Track n : notes) {
                if (tick < n.startBar * SoundEngine.TICKS_PER_BAR ||
                        tick >= (n.startBar + n.barCount) * SoundEngine.TICKS_PER_BAR) {
                    continue;
                }
                // Bar index inside the track's pattern, which repeats every n.bars bars: with
                // startBar 2 and bars 2, tick 5 * TICKS_PER_BAR + 3 gives pos 1, so a note at tick
                // TICKS_PER_BAR + 3 fires.
                int pos = ((tick - n.startBar * SoundEngine.TICKS_PER_BAR) / SoundEngine.TICKS_PER_BAR) % n.bars;
                NoteTrack t = (NoteTrack) n;
                for (NotePart part : t.parts) {
                    for (NoteEvent e : part.notes) {
                        if (pos * SoundEngine.TICKS_PER_BAR + offset == e.tick) {
                            // The part's index in the track serves as the voice's index, which
                            // holds only while parts and voices stay aligned.
                            int idx = t.parts.indexOf(part);
                            // setGain rewinds the voice to its first sample and sets velocity as
                            // its gain, so each hit restarts the sound.
                            voices.get(idx).setGain(e.velocity);
                            // Only the first matching note of a part counts.
                            break;
                        }
                    }
                }
                // Only the first track covering tick is played.
                break;
            }
    }

    @Override
    public void render(short[] buffer, int sampleCount) {
        if (muteState == 0) {
            // Voices add into this zeroed mono block, each clamped per sample inside mix.
            short[] temp = new short[sampleCount];
            for (SampleVoice voice : voices) {
                voice.mix(temp, sampleCount);
            }
            for (int i = 0; i < sampleCount; i++) {
                // Volume curve, effects and pan follow the same per-frame steps as
                // AudioFileClip.render, with each result added into buffer and clamped.
                float master = linearCurve.apply(volume);
                short b = temp[i];
                for (int j = 0; j < FILTER_COUNT; j++) {
                    b = effects[j].process(b);
                }
                float p = curveDown.apply(pan);
                float volumeL = Math.max(0, Math.min(1, (1 - p) * 2));
                float volumeR = Math.max(0, Math.min(1, p * 2));
                buffer[i * 2] = (short) Math.max(-32768,
                        Math.min(32767, (int) (volumeL * (b * master * SoundEngine.masterVolume)) +
                                buffer[i * 2]));
                buffer[i * 2 + 1] = (short) Math.max(-32768,
                        Math.min(32767, (int) (volumeR * (b * master * SoundEngine.masterVolume)) +
                                buffer[i * 2 + 1]));
            }
        }
    }

    @Override
    public void resetState() {
        // Parks every voice at its end, silencing it until its next note.
        for (SampleVoice voice : voices) {
            voice.rewind();
        }
    }

    @Override
    public void release() {
        // Closes each voice's file channel; the mappings are kept.
        for (SampleVoice voice : voices) {
            voice.close();
        }
    }
}
