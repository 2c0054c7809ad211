package com.tormero.midimaker.engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A looped envelope range. startBar and barCount place it on the timeline, and bars is the loop
 * length. Ticks run at 64 per bar.
 */
public class Segment {
    public int bars=1; // number of bars (in each segment)
    public int startBar; // start position, in bars
    public int barCount; // number of bars in total
    public CopyOnWriteArrayList<Point> points;
    public Envelope settings;
    public Instrument instrument; // instrument to play

    public Segment(int startBar, int barCount){
        this.startBar=startBar; this.barCount=barCount;
        points=new CopyOnWriteArrayList<Point>();
    }

    public void resetPoints() {
        // Needs instrument to be set. Resets to a flat line across the whole range, so barCount 2
        // puts the end point at tick 128.
        points.clear();
        float value = 0.8f;
        if (instrument.getCurve().mute) value = 0.5f;
        Point point = new Point(0, value);
        Point point2 = new Point(barCount*SoundEngine.TICKS_PER_BAR,value);
        points.add(point);
        points.add(point2);
    }

    public void updateBars() {
        if (points!=null) {
            int max = SoundEngine.TICKS_PER_BAR; // start with minimum one bar
            // scan all points, find max tick value
            for (Point point : points)
            {
                if (point.tick>max) max=point.tick;
            }
            // A last point at tick 130 gives 130/64 = 2, plus one for the remainder, so 3 bars.
            if (max % SoundEngine.TICKS_PER_BAR==0){
                bars=max/SoundEngine.TICKS_PER_BAR; // use this for bar count
            }else{
                bars=(max/SoundEngine.TICKS_PER_BAR)+1; // plus one more bar
            }
        }
    }
}
