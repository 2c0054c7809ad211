package com.tormero.midimaker.engine.filters;

import audio.filters.AudioFilter;
import com.tormero.midimaker.engine.SoundEngine;

/**
 * Chorus: the dry signal plus a copy read from a delay line whose length a sine sweeps upward from
 * 10 ms (to 30 ms at full depth). frequency sets the sweep rate (0.1 to 5 Hz) and Q the depth, both
 * 0..1.
 */
public class ChorusFilter extends AudioFilter {

    private static final int MIN_DELAY = SoundEngine.SAMPLE_RATE / 100;
    private final float[] buffer = new float[2048];
    private int writeIndex;
    private double phase;
    private float rate = 0.3f;
    private float depth = 0.5f;

    @Override
    public float process(float input) {
        buffer[writeIndex] = input;
        // Fractional read position, interpolated between the two nearest samples.
        float delay = MIN_DELAY * (1 + depth * (1 + (float) Math.sin(phase)));
        float pos = writeIndex - delay + buffer.length;
        int i = (int) pos;
        float frac = pos - i;
        float delayed = buffer[i % buffer.length] * (1 - frac) + buffer[(i + 1) % buffer.length] * frac;
        return (input + delayed) * 0.5f;
    }

    @Override
    public void advance() {
        writeIndex = (writeIndex + 1) % buffer.length;
        phase += 2 * Math.PI * (0.1 + rate * 4.9) / SoundEngine.SAMPLE_RATE;
        if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
    }

    @Override
    public void setFrequency(float frequency) {
        rate = frequency;
    }

    @Override
    public float getFrequency() {
        return rate;
    }

    @Override
    public void setQ(float q) {
        depth = q;
    }

    @Override
    public float getQ() {
        return depth;
    }
}
