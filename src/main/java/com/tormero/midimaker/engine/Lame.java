/*
 * Binds native lame encoder functions and loads the library when the class is initialized. None
 * take a handle; setup gives the input and output formats, the encode calls take separate or
 * interleaved 16-bit samples plus an output byte array and return an int, flush takes only a byte
 * array and close takes nothing.
 */
package com.tormero.midimaker.engine;

public class Lame {
    static {
        System.loadLibrary("lame");
    }

    public static native void setup(int inSampleRate,
                                    int inChannels,
                                    int outSampleRate,
                                    int outBitrateKbps,
                                    int mode);

    public static native int encode(short[] leftSamples,
                                    short[] rightSamples,
                                    int sampleCount,
                                    byte[] mp3buffer);

    public static native int encodeInterleaved(short[] pcm,
                                               int samplesPerChannel,
                                               byte[] mp3buffer);

    public static native int flush(byte[] mp3buffer);

    public static native void close();
}
