/*
 * Binds native soundtouch functions as instance methods and loads the library when the class is
 * initialized. Setters take the settings, putSamples takes 16-bit input with a count, and
 * receiveSamples takes an output array and maxSamples and returns an int.
 */
package com.tormero.midimaker.engine;

public class SoundTouch {
    static {
        System.loadLibrary("soundtouch");
    }

    public native void processFile(String inputFile, String outputFile);

    public native void setChannels(int numChannels);
    public native void setRate(float newRate);
    public native void setTempo(float newTempo);
    public native void setRateChange(float newRate);
    public native void setTempoChange(float newTempo);
    public native void setSampleRate(int newSampleRate);
    public native void setPitch(float newPitch);
    public native void setPitchOctaves(float newPitch);
    public native void putSamples(short[] samples, int numSamples);
    public native void flush();
    public native void clear();
    public native int receiveSamples(short[] output, int maxSamples);
}
