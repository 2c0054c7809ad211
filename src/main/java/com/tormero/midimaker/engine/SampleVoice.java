/*
 * Holds one drum sample memory-mapped from a file of 16-bit little-endian mono samples under
 * AppPaths.samplesDir. It stays silent while position equals sampleCount; setGain restarts it at
 * sample 0 with a new gain, and each mix call adds the next samples, scaled by volume and gain,
 * into the caller's block until the end.
 */
package com.tormero.midimaker.engine;

import project.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class SampleVoice {
        public boolean loaded;
        public int sampleCount;
        private FileChannel channel;
        public MappedByteBuffer data;
        private int position;
        public int category;
        public float volume = 1f;
        public String folder;
        public String fileName;

        /**
         * Per-hit gain that setGain takes from a note's velocity; volume is the voice's own level.
         */
        private float gain = 1f;

        /**
         * Adds into buffer rather than overwriting it, so several voices can share one block;
         * frames after the end are left untouched.
         */
        void mix(short[] buffer, int size) {
            for (int i = 0; i < size; i++) {
                if (position < sampleCount) {
                    buffer[i] =  (short) Math.max(-32768,
                            Math.min(32767, buffer[i] + ((int) (data.getShort(position * 2) * volume * gain))));
                    position++;

                }
            }
        }

    public boolean load(String folder, String fileName) {
            loaded = false;
            boolean result = false;
            try {
                String fullPath = AppPaths.samplesDir + folder + "/" + fileName;
                File file = new File(fullPath);
                // Returns false with loaded cleared, while data and sampleCount keep their earlier
                // values.
                if (!file.exists()) {
                    return result;
                }
                // The channel of an earlier load is closed; its mapping stays valid.
                close();
                FileInputStream fis = new FileInputStream(fullPath);
                channel = fis.getChannel();
                data = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                data.order(ByteOrder.LITTLE_ENDIAN);
                this.folder = folder;
                this.fileName = fileName;
                sampleCount = (int)channel.size() / 2;
                // Starts parked at the end, so a freshly loaded voice is silent until setGain.
                this.rewind();
                result = loaded = true;
            } catch (Exception e){
                e.printStackTrace();
                close();
            }
            return result;
        }
        public void setGain(float value){
            position = 0;
            gain = value;

        }
        public void rewind() {
            position = sampleCount;
        }

        public void close()
        {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
