/*
 * Singleton that sequences and mixes every track. startPlayback starts a render thread that, for
 * each buffer, advances ticks under the engine lock while sequencing is on. Each track then
 * renders into one shared stereo buffer, which is written to an AudioTrack. Tempo, loop range and
 * playhead live in static fields that the views read and write directly. stopSequence halts tick
 * advance, stopPlayback ends the thread, and exportMp3 renders the loop range offline through
 * Lame. SoundTouch holds the tempo-change state used by processAudio and flushEffects.
 */
package com.tormero.midimaker.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import audio.filters.AudioFilter;
import com.tormero.midimaker.engine.pcm.PcmUtil;
import project.AppPaths;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundEngine {

    public static final int SAMPLE_RATE = 44100;
    public static final int TICKS_PER_BAR = 64;
    public static final int MAX_BARS = 200;
    public static final int DEFAULT_BPM = 60;

    public static int bpm;
    /**
     * Playhead position in ticks, set from the UI. During sequencing it rises in step with
     * currentTick, so a difference between the two signals a jump.
     */
    public static int playheadTick;
    /**
     * Samples per tick. The render loop advances one tick every slotSamples frames.
     */
    public static int slotSamples;
    public static int barSamples;
    public static int loopStart;
    public static int loopEnd;
    public static boolean loopEnabled;
    public static float masterVolume = 1.0f;
    public static boolean sequencing;

    private static volatile SoundEngine instance = null;

    public Instrument activeTrack;
    public Segment selectedEvent;
    public Track selectedNote;
    public SampleVoice selectedDrum;
    public CopyOnWriteArrayList<Instrument> tracks;
    private ByteArrayOutputStream outputBuffer;
    private SoundTouch soundTouch;
    private AudioTrack audioTrack;
    private EngineCallback listener;
    /**
     * Volatile so that the render thread's loop sees stopPlayback clearing it.
     */
    private volatile boolean running;
    /**
     * True whenever no render thread is running. Both waiting loops poll it.
     */
    private volatile boolean threadFinished = true;
    private boolean trackPlaying;
    /**
     * Counts written buffers. removeTrack watches it change to learn that a pass has ended.
     */
    private volatile int renderPass;
    /**
     * Stereo frames per render pass. It is set by openAudioTrack on the render thread.
     */
    private int bufferSamples;
    /**
     * Last tick for which tracks were prepared. startSequence sets it to -1, so the first frame
     * prepares the starting tick.
     */
    private int lastTick;
    /**
     * Frames counted within the current tick, from 0 up to slotSamples.
     */
    private int slotCounter;
    private int currentTick;

    private SoundEngine() {
        audioTrack = null;
        outputBuffer = new ByteArrayOutputStream();
        listener = null;
    }

    /**
     * Creates the single engine on first call. init must run before anything that touches tracks,
     * because the track list is created there.
     */
    public static SoundEngine getInstance() {
        if (instance == null) {
            synchronized (SoundEngine.class) {
                instance = new SoundEngine();
            }
        }
        return instance;
    }

    /**
     * Sets SoundTouch to mono at 44100 Hz, creates an empty track list, and applies 132 bpm.
     */
    public void init() {
        // Sound touch library
        soundTouch = new SoundTouch();
        soundTouch.setSampleRate(SoundEngine.SAMPLE_RATE);
        soundTouch.setChannels(1);

        tracks = new CopyOnWriteArrayList<>();
        // Runs after the list exists, because updateSlotSize walks the tracks.
        setBpm(132);
    }

    public int indexOfTrack(Instrument track) {
        return this.tracks.indexOf(track);
    }

    public boolean hasSoloTrack() {
        for (Instrument ins : this.tracks) {
            if (ins.soloed) {
                return true;
            }
        }
        return false;
    }

    public void addTrack(Instrument track) {
        tracks.add(track);
    }

    public void removeTrack(Instrument track) {
        tracks.remove(track);
        // A render pass that began before the removal may still use the track, so it is released
        // once that pass has ended.
        int pass = renderPass;
        try {
            // Polls every 5 ms. The wait ends once the pass counter moves or no thread is running.
            // If no playback thread is running, the track is released at once.
            while (!threadFinished && renderPass == pass) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // On interrupt the wait ends early, and the track is still released below.
            e.printStackTrace();
        }
        track.release();
    }

    /**
     * Opens a streaming stereo 16-bit track at the platform's minimum buffer size.
     */
    private void openAudioTrack() {
        int sampleRate = SoundEngine.SAMPLE_RATE;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        // bufferSize is in bytes and a stereo 16-bit frame is 4 bytes, so this gives half the
        // buffer in frames. For example, 8192 bytes gives 1024 frames, which is 2048 shorts per
        // pass.
        bufferSamples = bufferSize / 8;
        Log.v("SoundEngine", "Min buffer size: " + bufferSize);
        Log.v("SoundEngine", "Buffer samples: " + bufferSamples);
    }

    /**
     * At 132 bpm: 60 / 132 × 44100 / 16 = 1252.8, so a slot is 1252 samples and a bar is 20032.
     * Audio clips are re-prepared so they follow the new tempo.
     */
    public void updateSlotSize() {
        // min note value = 1/16
        SoundEngine.slotSamples = (int) (60.0f / SoundEngine.bpm * SoundEngine.SAMPLE_RATE / 16.0f);
        SoundEngine.barSamples = SoundEngine.slotSamples * 16;
        Log.v("SoundEngine", "Slot samples: " + SoundEngine.slotSamples);

        // audio files in tracks need to update too
        for (Instrument track : this.tracks) {
            if (track.type == Instrument.TYPE_AUDIO) {
                // Relies on every TYPE_AUDIO track being an AudioFileClip.
                AudioFileClip clip = (AudioFileClip) track;
                clip.prepare();
            }
        }
    }

    public void setBpm(int bpm) {
        SoundEngine.bpm = bpm;
        this.updateSlotSize();
    }

    /**
     * Each call starts a new render thread. threadFinished and running are set first so that
     * stopPlayback and removeTrack see a live thread.
     */
    public void startPlayback() {
        running = true;
        trackPlaying = false;
        // Cleared before the thread starts, so stopPlayback's wait ends only once the thread sets it
        // again.
        threadFinished = false;

        Thread renderThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Opened on the render thread itself, so bufferSamples is known before the
                    // buffer is sized.
                    openAudioTrack();

                    // Interleaved stereo, two shorts per frame.
                    short buf[] = new short[bufferSamples * 2];

                    // Each playback start puts the playhead back at tick 0.
                    playheadTick = 0;
                    while (running) {
                        // update tracks
                        synchronized (SoundEngine.this) {
                            if (SoundEngine.sequencing) {
                                // Walks the coming buffer frame by frame to count samples. Ticks
                                // advance every slotSamples frames, but tracks render the whole
                                // buffer only after this walk.
                                for (int i = 0; i < bufferSamples; i++) {
                                    // Prepares the tracks and sets the effect ticks once per
                                    // distinct tick, not once per frame.
                                    if (lastTick != currentTick) {
                                        lastTick = currentTick;
                                        for (Instrument track : tracks) {
                                            track.prepareForTick(currentTick);
                                            for (AudioFilter effect : track.effects) effect.setTick(currentTick);
                                        }
                                    }

                                    // advance within the current slot
                                    slotCounter++;
                                    if (slotCounter >= slotSamples) {
                                        slotCounter = 0;
                                        // reset all tracks if jumped
                                        if (currentTick != playheadTick) {
                                            currentTick = playheadTick;
                                            // instruments release their notes, audio clips seek
                                            for (Instrument track : tracks) {
                                                // Soundfont instruments drop held notes, and audio
                                                // clips seek to the new tick. Both casts rely on the
                                                // type constants.
                                                if (track.type == Instrument.TYPE_INSTRUMENT) {
                                                    SoundFontInstrument instrument = (SoundFontInstrument) track;
                                                    instrument.allNotesOff();
                                                }
                                                else if (track.type == Instrument.TYPE_AUDIO) {
                                                    AudioFileClip clip = (AudioFileClip) track;
                                                    clip.seekTo(currentTick);
                                                }
                                            }
                                        } else {
                                            // otherwise advance one tick
                                            currentTick++;
                                            playheadTick++;
                                            // Sequencing stops after 300 bars, at tick 19200.
                                            // stopSequence locks the engine object this thread
                                            // already holds, and the reentrant lock lets the call
                                            // through.
                                            if (currentTick >= SoundEngine.TICKS_PER_BAR * 300) {
                                                stopSequence();
                                                playheadTick = 0;
                                                if (listener != null) {
                                                    listener.onSequenceEnd();
                                                }
                                            }
                                        }
                                        // loop start + stop
                                        if (SoundEngine.loopEnabled) {
                                            // Runs after jump handling, so a jump outside the loop
                                            // is pulled back to its start. The range covers whole
                                            // bars and loopEnd is inclusive. With loopStart 2 and
                                            // loopEnd 3, ticks 128–255 play, and tick 256 wraps to
                                            // 128.
                                            if (currentTick < loopStart * TICKS_PER_BAR || currentTick >= (loopEnd + 1) * TICKS_PER_BAR) {
                                                currentTick = loopStart * TICKS_PER_BAR;
                                                playheadTick = loopStart * TICKS_PER_BAR;
                                            }
                                        }
                                        // UI: slot event
                                        if (currentTick % (SoundEngine.TICKS_PER_BAR / 4) == 0) {
                                            if (listener != null) {
                                                listener.onSequenceSlot();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // render tracks
                        Arrays.fill(buf, (short) 0);
                        // Tracks render every pass, even when sequencing is off. The buffer is
                        // cleared first because they all write into the same array.
                        for (Instrument t : tracks) {
                            t.render(buf, bufferSamples);
                        }

                        // write audio track
                        audioTrack.write(buf, 0, buf.length);
                        // Playback starts only after the first buffer is queued.
                        if (!trackPlaying) {
                            audioTrack.play();
                            trackPlaying = true;
                        }
                        // Counts a pass only after its audio is written.
                        renderPass++;
                    }
                } catch (Exception e) {
                    // Any failure stops sequencing, tells the listener, and ends the thread.
                    e.printStackTrace();
                    stopSequence();
                    if (listener != null) {
                        listener.onSequenceEnd();
                    }
                } finally {
                    // Always marks the thread finished, which releases the stopPlayback and
                    // removeTrack waits.
                    threadFinished = true;
                }
            }
        });
        renderThread.setName(getClass().getName());
        renderThread.setPriority(Thread.MAX_PRIORITY);
        renderThread.setDaemon(false);
        renderThread.start();
        Log.v("SoundEngine", "Started.");
    }

    /**
     * Blocks the caller in 20 ms steps until the render thread exits, then stops and releases the
     * audio track. Any exception, including one from the state check, is logged and swallowed.
     */
    public void stopPlayback() {
        running = false;
        try {
            while (!threadFinished) {
                Thread.sleep(20);
            }
            // An open track is released whether or not it ever started playing.
            if (audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
                audioTrack.release();
                Log.v("SoundEngine", "Stopped.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetTracks() {
        for (Instrument track : tracks) {
            track.resetState();
        }
    }

    /**
     * Releases each track, then empties the list.
     */
    public void clearTracks() {
        for (Instrument track : tracks) {
            track.release();
        }
        tracks.clear();
    }

    /**
     * Starts sequencing from the current playhead. slotCounter is zeroed so the first tick lasts a
     * full slot, audio clips seek to the start tick, and sequencing is set last.
     */
    public void startSequence() {
        slotCounter = 0;
        currentTick = playheadTick;
        for (Instrument track : tracks) if (track.type == Instrument.TYPE_AUDIO) ((AudioFileClip) track).seekTo(currentTick);
        lastTick = -1;
        sequencing = true;
    }

    /**
     * The render thread keeps writing audio, but ticks stop advancing. The render thread's tick
     * pass holds the same lock, so no tick advances and no note starts once this returns.
     */
    public synchronized void stopSequence() {
        // resetTracks runs under the lock too, so each track's resetState completes before ticking
        // could resume.
        sequencing = false;
        resetTracks();
    }

    /**
     * Renders the loop range offline, one tick per pass of slotSamples frames. For example,
     * loopStart 0 and loopEnd 1 give 128 passes. Returns true only when every write, the flush and
     * the close succeed. If the file can't be opened, nothing is encoded and it returns false.
     */
    public boolean exportMp3(String filename, int bitrate) {
        Lame.setup(SoundEngine.SAMPLE_RATE, 2, SoundEngine.SAMPLE_RATE, bitrate, 3);

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(AppPaths.exportDir + filename + ".mp3");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fout != null) {
            short[] buf = new short[slotSamples * 2];
            // Sized with LAME's worst-case bound of 1.25 × samples + 7200 bytes, counting every
            // short in buf.
            byte[] mp3buf = new byte[(int) (7200 + (buf.length * 1.25))];

            int writeSize = 0;
            int i = loopStart * SoundEngine.TICKS_PER_BAR;
            // Exclusive tick bound; loopEnd names the last bar included.
            int limit = (loopEnd + 1) * SoundEngine.TICKS_PER_BAR;

            // Audio clips are positioned at the first exported tick before rendering starts.
            for (Instrument track : tracks) if (track.type == Instrument.TYPE_AUDIO) ((AudioFileClip) track).seekTo(i);
            try {
                for (; i < limit; i++) {
                    // update tracks
                    for (Instrument track : tracks) {
                        track.prepareForTick(i);
                        for (AudioFilter effect : track.effects) effect.setTick(i);
                    }

                    // render tracks into buffer
                    Arrays.fill(buf, (short) 0);
                    for (Instrument t : tracks) {
                        t.render(buf, slotSamples);
                    }

                    // encode
                    if ((writeSize = Lame.encodeInterleaved(buf, slotSamples, mp3buf)) > 0) {
                        fout.write(mp3buf, 0, writeSize);
                    } else {
                        Log.e("SoundEngine", "Incorrect encoded size!");
                    }
                }

                // Writes the encoder's remaining frames before the file is closed.
                writeSize = Lame.flush(mp3buf);
                fout.write(mp3buf, 0, writeSize);
                fout.flush();
                fout.close();
                Lame.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Lame.close();
                try {
                    fout.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * The tempo factor is the current bpm over the new one, so going from 132 to 66 gives 2.0. The
     * rate stays 1, so only tempo changes. clear drops any samples still buffered.
     */
    void applyTempo(int newBpm) {
        soundTouch.clear();
        float newTempo = (float) SoundEngine.bpm / (float) newBpm;
        soundTouch.setRate(1.0f);
        soundTouch.setTempo(newTempo);
    }

    /**
     * Feeds length samples in, then drains the output in chunks of inBuffer.length shorts until
     * none remain. The chunks are gathered as bytes and turned back into one short array, whose
     * length can differ from the input. It shares outputBuffer with flushEffects, so the two must
     * not run at the same time.
     */
    short[] processAudio(short[] inBuffer, int length) {
        outputBuffer.reset();

        soundTouch.putSamples(inBuffer, length);
        int receiveCount = 0;
        int bufferLength = inBuffer.length;
        short[] temp = new short[bufferLength];
        do {
            receiveCount = soundTouch.receiveSamples(temp, bufferLength);
            if (receiveCount > 0) {
                short[] processed = new short[receiveCount];
                System.arraycopy(temp, 0, processed, 0, receiveCount);
                byte[] bytesProcessed = PcmUtil.shortsToBytes(processed, receiveCount);
                try {
                    outputBuffer.write(bytesProcessed);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (receiveCount != 0);

        int size = outputBuffer.size();
        byte[] bytes = outputBuffer.toByteArray();
        return PcmUtil.bytesToShorts(bytes, size);
    }

    /**
     * Flushes the samples SoundTouch still holds and drains them in 1024-short chunks into one
     * array.
     */
    short[] flushEffects() {
        outputBuffer.reset();

        soundTouch.flush();
        int bufferLength = 1024;
        short[] temp = new short[bufferLength];
        // get the remaining samples
        int receiveCount = 0;
        do {
            receiveCount = soundTouch.receiveSamples(temp, bufferLength);
            if (receiveCount > 0) {
                short[] processed = new short[receiveCount];
                System.arraycopy(temp, 0, processed, 0, receiveCount);
                byte[] bytesProcessed = PcmUtil.shortsToBytes(processed, receiveCount);
                try {
                    outputBuffer.write(bytesProcessed);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (receiveCount != 0);

        int size = outputBuffer.size();
        byte[] bytes = outputBuffer.toByteArray();
        return PcmUtil.bytesToShorts(bytes, size);
    }

    /**
     * The listener is called from the render thread, not the thread that sets it.
     */
    public void setListener(EngineCallback listener) {
        this.listener = listener;
    }

    /**
     * onSequenceSlot fires with the engine lock held. onSequenceEnd fires at the 300-bar limit or
     * after a render failure.
     */
    public interface EngineCallback {
        void onSequenceSlot();

        void onSequenceEnd();
    }
}
