/*
 * Steps a straight-line gain ramp one sample at a time: setSegment arms it between two points
 * given in ticks, apply returns the next value on each call, and stop hands back the caller's own
 * value.
 */
package com.tormero.midimaker.engine;

import java.util.ArrayList;

public class Envelope {
    public static final float MAX_GAIN = 0.8f;
    public static final float HALF_GAIN = 0.5f;

    private double startTime;
    private double startValue;
    private double endTime;
    private double endValue;
    private double currentTime;
    private boolean active;
    public boolean mute;
    public boolean enabled = true;
    public ArrayList<Segment> points;

    Envelope(boolean mute) {
        this.mute = mute;
        points = new ArrayList<>();
    }

    /**
     * While inactive or disabled, gain is returned as given; otherwise the argument is ignored.
     */
    public float apply(float gain) {
        if (enabled) {
            if (active) {
                // end must lie after start, or this divides by zero. Past endTime the line keeps
                // extending until stop().
                double t = (currentTime - startTime) / (endTime - startTime);
                double g = interpolate(startValue, endValue, t);
                currentTime = currentTime + 1;
                gain = (float) g;
            }
        }
        return gain;
    }

    void setSegment(Point start, Point end) {
        // Ticks become sample indices through slotSamples, so currentTime counts samples.
        startTime = start.tick * SoundEngine.slotSamples;
        startValue = start.value;
        endTime = end.tick * SoundEngine.slotSamples;
        endValue = end.value;
        active = true;
        currentTime = startTime;
    }

    void stop(){
        active = false;
    }

    // linear interpolation between y1 and y2
    private double interpolate(double y1, double y2, double miu) {
        // Equal to y1 + miu * (y2 - y1): y1 0.2, y2 0.8 and miu 0.5 give 0.5.
        return y2 * miu - (miu - 1) * y1;
    }

}
