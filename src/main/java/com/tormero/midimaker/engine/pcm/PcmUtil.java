/*
 * Converts between shorts and byte pairs, low byte first; bytesToShorts drops an odd trailing
 * byte.
 */
package com.tormero.midimaker.engine.pcm;

/**
 * 16-bit little-endian PCM to and from shorts.
 */
public class PcmUtil {

    public static byte[] shortsToBytes(short[] samples, int count) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            // The cast keeps the low 8 bits: 0x1234 becomes 0x34 then 0x12.
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    public static short[] bytesToShorts(byte[] bytes, int byteCount) {
        short[] samples = new short[byteCount / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = decodeSample(bytes, i * 2);
        }
        return samples;
    }

    public static short decodeSample(byte[] bytes) {
        return decodeSample(bytes, 0);
    }

    private static short decodeSample(byte[] bytes, int offset) {
        // Masking stops the low byte sign-extending; the high byte carries the sign.
        return (short) ((bytes[offset + 1] << 8) | (bytes[offset] & 0xFF));
    }
}
