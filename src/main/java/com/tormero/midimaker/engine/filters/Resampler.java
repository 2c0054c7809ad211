package com.tormero.midimaker.engine.filters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Converts 16-bit little-endian PCM of nch interleaved channels from sfrq to dfrq inside the
 * constructor, reading at most length bytes, and closes both streams. Each output frame is a
 * Blackman-windowed sinc sum over the input, low-passed at the lower of the two Nyquist rates.
 * att is an attenuation in dB; bps, dbps, dither and quiet are taken for the SSRC argument order.
 */
public class Resampler {

    private static final int ZEROS = 16; // sinc zero crossings on each side
    private static final int STEPS = 256; // table entries per zero crossing

    public Resampler(InputStream is, OutputStream os, int sfrq, int dfrq, int bps, int dbps, int nch,
                     int length, double att, int dither, boolean quiet) throws IOException {
        float[] table = new float[ZEROS * STEPS + 2];
        table[0] = 1;
        for (int j = 1; j < table.length; j++) {
            double u = Math.PI * j / STEPS;
            table[j] = (float) (Math.sin(u) / u * (0.42 + 0.5 * Math.cos(u / ZEROS) + 0.08 * Math.cos(2 * u / ZEROS)));
        }
        double cut = Math.min(1.0, (double) dfrq / sfrq);
        double reach = ZEROS / cut; // kernel half-width in input frames
        double gain = cut * Math.pow(10, -att / 20);
        int span = (int) reach + 2;
        // Input frames base .. base+count-1 are held; frames no kernel will reach again are dropped.
        float[] frames = new float[(4096 + 2 * span) * nch];
        long base = 0, read = 0;
        int count = 0;
        boolean eof = false;
        double[] acc = new double[nch];
        InputStream in = new BufferedInputStream(is);
        OutputStream out = new BufferedOutputStream(os);
        for (long n = 0; ; n++) {
            double t = (double) n * sfrq / dfrq;
            long lo = (long) Math.ceil(t - reach), hi = (long) Math.floor(t + reach);
            while (!eof && base + count <= hi) {
                if ((count + 1) * nch > frames.length) {
                    int drop = (int) (lo - base);
                    System.arraycopy(frames, drop * nch, frames, 0, (count - drop) * nch);
                    count -= drop;
                    base += drop;
                }
                for (int c = 0; c < nch && !eof; c++) {
                    int b0 = in.read(), b1 = in.read();
                    read += 2;
                    eof = b1 < 0 || read > length;
                    frames[count * nch + c] = (short) ((b1 << 8) | (b0 & 0xFF));
                }
                if (!eof) count++;
            }
            if (t >= base + count) break;
            Arrays.fill(acc, 0);
            for (long k = Math.max(lo, base); k <= hi && k < base + count; k++) {
                double d = Math.abs(t - k) * cut * STEPS;
                int j = (int) d;
                double w = table[j] + (table[j + 1] - table[j]) * (d - j);
                for (int c = 0; c < nch; c++) acc[c] += w * frames[(int) (k - base) * nch + c];
            }
            for (int c = 0; c < nch; c++) {
                int v = (int) Math.max(-32768, Math.min(32767, Math.round(acc[c] * gain)));
                out.write(v & 0xFF);
                out.write((v >> 8) & 0xFF);
            }
        }
        out.close();
        in.close();
    }
}
