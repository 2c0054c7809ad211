/*
 * Binds native fluidsynth functions and loads the library when the class is initialized. malloc
 * returns a long handle that every other method takes, and noteOn, noteOff and allNotesOff are
 * static synchronized, so these three hold the class lock and never run at once.
 */
package com.tormero.midimaker.engine;

public class FluidSynth {
    static {
        System.loadLibrary("fluidsynth");
    }

    static native long malloc();

    static native void free(long synth);

    static native void open(long synth);

    static native void close(long synth);

    static native int loadFont(long synth, String pathName);

    static native void unloadFont(long synth);

    static native void pitchBendRange(long synth, int range);

    static native int loadSample(long synth, short[] samples);

    static synchronized native int noteOn(long synth, int channel, int key, int velocity);

    static synchronized native int noteOff(long synth, int channel, int key);

    static synchronized native int allNotesOff(long synth, int channel);

    static native void pitchBend(long synth, int pitch);

    static native void fillBuffer(long synth, short[] buf, int len);

    static native boolean isLoaded(long synth);
}
