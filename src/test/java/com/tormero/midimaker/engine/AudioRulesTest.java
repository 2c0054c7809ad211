/*
 * Unit tests that call the audio classes directly, with no activity. They check that the
 * AudioFilter short bridge bypasses, blends by mix and advances per sample, that PwmOscillator
 * ramps linearly, that Reverb damping shortens the tail and freeze holds it, that NoteTrack counts
 * its bars, and that Resampler keeps length, tone and channels. The pumper test sets the static
 * SoundEngine.barSamples and does not restore it.
 */
package com.tormero.midimaker.engine;

import static org.junit.Assert.*;

import audio.filters.AudioFilter;
import audio.filters.PwmOscillator;
import audio.filters.Reverb;
import com.tormero.midimaker.engine.filters.Resampler;
import com.tormero.midimaker.engine.pcm.PcmUtil;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The filter bridge, the drum pattern length, and the resampler (its bytes go through PcmUtil both ways). */
public class AudioRulesTest {

    /**
     * Its wet signal is the negated input, and it counts advance calls, so the test can see
     * whether the bridge advanced on a given call.
     */
    static class Invert extends AudioFilter {
        int advances;
        @Override public float process(float input) { return -input; }
        @Override public void advance() { advances++; }
    }

    @Test
    public void filterBridgeBypassesBlendsByMixAndAdvancesPerSample() {
        Invert filter = new Invert();
        // A new filter is bypassed: the short comes back unchanged and advance is not called.
        assertEquals(1000, filter.process((short) 1000));
        assertEquals(0, filter.advances);
        filter.setEnabled(true);
        assertEquals(-1000, filter.process((short) 1000));
        filter.setMix(0.25f);
        // Worked blend: with mix 0.25 the result is 0.75 × 1000 + 0.25 × (−1000) = 500.
        assertEquals(500, filter.process((short) 1000));
        // Only the two enabled calls advanced; the bypassed first call did not.
        assertEquals(2, filter.advances);
    }

    @Test
    public void pumperAtHalfWidthRampsLinearly() {
        // With 100 samples per bar, 25 advances are a quarter of the bar, so a linear ramp gives a
        // gain of 0.25 on an input of 1.
        SoundEngine.barSamples = 100;
        PwmOscillator pumper = new PwmOscillator();
        pumper.setFrequency(0.5f);
        for (int i = 0; i < 25; i++) pumper.advance();
        assertEquals(0.25f, pumper.process(1f), 1e-4);
    }

    /** Tail energy of an impulse after the first comb delays. */
    static double tail(Reverb reverb) {
        // It feeds a unit impulse at sample 0 and then silence, and sums squared output only after
        // sample 4000, so the direct and early part is left out.
        double sum = 0;
        for (int i = 0; i < 20000; i++) {
            float y = reverb.process(i == 0 ? 1f : 0f);
            if (i > 4000) sum += y * y;
        }
        return sum;
    }

    @Test
    public void reverbDampingShortensTheTailAndFreezeHoldsIt() {
        Reverb light = new Reverb(), heavy = new Reverb();
        light.setDamp(0.1f);
        heavy.setDamp(0.9f);
        // Damping 0.9 must leave less than half the tail energy that damping 0.1 leaves.
        assertTrue(tail(light) > 2 * tail(heavy));
        // The buffers are cleared so that the earlier tails do not count toward the freeze check.
        light.clearBuffers();
        light.process(1f);
        light.setFreeze(1);
        // Each tail call feeds another impulse, but when frozen the second window must still keep
        // over 90% of the first, so the sound is not decaying.
        double early = tail(light), late = tail(light);
        assertTrue(early > 0 && late > 0.9 * early);
        // It sums the sample-to-sample changes over 1000 samples; a total above 1 shows that the
        // frozen output keeps moving rather than settling to a constant.
        float last = light.process(0f), changes = 0;
        for (int i = 0; i < 1000; i++) {
            float y = light.process(0f);
            changes += Math.abs(y - last);
            last = y;
        }
        assertTrue(changes > 1);
    }

    @Test
    public void drumPatternLengthCoversItsLastStep() {
        NoteTrack pattern = new NoteTrack();
        pattern.parts.add(new NotePart(null));
        pattern.parts.get(0).notes.add(new NoteEvent(64));
        pattern.updateBars();
        // A note at tick 64 needs a second bar, while tick 63 fits in one, so a bar here spans
        // ticks 0 to 63.
        assertEquals(2, pattern.bars);
        pattern.parts.get(0).notes.get(0).tick = 63;
        pattern.updateBars();
        assertEquals(1, pattern.bars);
    }

    @Test
    public void resamplerKeepsLengthToneAndChannels() throws Exception {
        for (int[] rates : new int[][] {{44100, 22050}, {22050, 48000}}) {
            int frames = rates[0] / 2;
            short[] in = new short[frames * 2]; // left 1 kHz, right 3 kHz
            // Samples are interleaved, with even indices left and odd indices right. The term i −
            // i % 2 is twice the frame number, so the argument is 2π·f·frame/rate at amplitude
            // 10000.
            for (int i = 0; i < in.length; i++) in[i] = (short) (10000 * Math.sin(Math.PI * (1000 + 2000 * (i % 2)) * (i - i % 2) / rates[0]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new Resampler(new ByteArrayInputStream(PcmUtil.shortsToBytes(in, in.length)), bytes,
                    rates[0], rates[1], 2, 2, 2, Integer.MAX_VALUE, 0.0, 0, true);
            // The output is read straight after construction, so the constructor has already
            // written all of it.
            short[] out = PcmUtil.bytesToShorts(bytes.toByteArray(), bytes.size());
            // Worked example: 22050 frames at 44100 to 22050 gives 11025 frames, and 11025 frames
            // at 22050 to 48000 gives 24000, each within 2.
            assertEquals(frames * rates[1] / rates[0], out.length / 2, 2);
            for (int c = 0; c < 2; c++) {
                int crossings = 0, peak = 0, n = out.length / 2;
                for (int i = 1; i < n; i++) {
                    // Half a second of an f Hz sine crosses zero about f times: 1000 on the left
                    // and 3000 on the right, within 4.
                    if ((out[2 * i + c] < 0) != (out[2 * i - 2 + c] < 0)) crossings++;
                    // The peak is taken from the middle half only, which skips the start and end
                    // of the output.
                    if (i > n / 4 && i < 3 * n / 4) peak = Math.max(peak, Math.abs(out[2 * i + c]));
                }
                assertEquals(1000 * (1 + 2 * c), crossings, 4);
                assertEquals(10000, peak, 300);
            }
        }
    }
}
