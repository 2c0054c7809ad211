/*
 * Holds one envelope breakpoint; Segment stores these, and consecutive pairs are passed to
 * setSegment.
 */
package com.tormero.midimaker.engine;

public class Point {
    /**
     * Matched exactly against the tick offset within a segment's loop.
     */
    public int tick; // in tick
    public float value; // envelope value

    public Point(int tick, float value){
        this.tick=tick; this.value=value;
    }
}
