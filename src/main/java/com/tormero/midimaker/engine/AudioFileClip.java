/*
 * Plays one audio clip on the timeline from a memory-mapped file of 16-bit little-endian mono
 * samples. load maps a raw sample from the samples folder, and prepare later swaps in a
 * tempo-scaled copy written through SoundEngine. loadFile instead decodes any media file with
 * MediaExtractor and MediaCodec into a cached PCM file, resampled to SoundEngine.SAMPLE_RATE and
 * downmixed to mono. prepareForTick is given each tick to move the volume and pan envelopes and to
 * set position from the note tracks, and render then reads from position and mixes into the stereo
 * output. position equal to sampleCount means silence, the value that resetState and track ends
 * set.
 */
package com.tormero.midimaker.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.tormero.midimaker.engine.filters.Resampler;
import project.AppPaths;
import com.tormero.midimaker.engine.pcm.PcmUtil;
import audio.AudioMath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;

public class AudioFileClip extends Instrument {

    /**
     * Wait in microseconds for each dequeueInputBuffer and dequeueOutputBuffer call, so the decode
     * loop polls rather than blocks.
     */
    private static final int DEQUEUE_TIMEOUT_US = 1000;

    /**
     * Set true only after a mapping succeeds; render returns without mixing while it is false, and
     * load, loadFile and prepare clear it first.
     */
    public boolean ready;
    /**
     * True for clips from loadFile and false for clips from load; prepare scales only non-decoded
     * clips, and looping in prepareForTick applies only to them.
     */
    public boolean decoded;
    /**
     * Number of 16-bit samples mapped, the file size divided by two; it is also the parked value
     * of position that means nothing is left to play.
     */
    public int sampleCount;
    /**
     * Loop length in bars; with loop set, a non-decoded clip restarts every loopBars bars of a
     * note track.
     */
    public int loopBars;
    public boolean loop;
    /**
     * Index of the next sample to read in data; render advances it by one per frame, up to
     * sampleCount.
     */
    private int position;
    /**
     * Little-endian view of the sample file, read with getShort at byte offset position * 2.
     */
    public MappedByteBuffer data;
    private FileChannel fileChannel;
    /**
     * Tempo handed to SoundEngine.applyTempo when writeScaled builds the .sca file.
     */
    public int tempo;
    public String sourcePath;

    /**
     * Folder and file name under AppPaths.samplesDir, kept by load so writeScaled and loadScaled
     * can find the raw file and its .sca sibling.
     */
    public String folder;
    public String fileName;

    /**
     * Maps raw samples from samplesDir/folder/fileName. decoded is left false, so prepare() later
     * replaces the data with a tempo-scaled copy.
     */
    public boolean load(String folder, String fileName, int tempo, int len, boolean newLoop) {
        this.tempo = tempo;
        loopBars = len;
        loop = newLoop;
        this.folder = folder;
        this.fileName = fileName;
        decoded = false;
        ready = false;
        // A missing file returns false with ready cleared, while any earlier mapping stays in
        // place.
        final String path = AppPaths.samplesDir + folder + "/" + fileName;
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        try {
            // map the raw 16-bit samples
            release();
            FileInputStream fis = new FileInputStream(path);
            fileChannel = fis.getChannel();
            data = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            data.order(ByteOrder.LITTLE_ENDIAN);
            // Two bytes per sample, so a 96000-byte file gives 48000 samples; an odd trailing byte
            // is dropped by the integer division.
            sampleCount = (int) fileChannel.size() / 2;
            // Parks position at the end, so the clip stays silent until prepareForTick reaches a
            // note start and sets it to 0.
            resetState();
            ready = true;

        } catch (IOException e) {
            // On a mapping failure ready stays false, and so the method returns false.
            e.printStackTrace();
        }
        return ready;
    }

    /**
     * Decodes the media file at path into 16-bit mono PCM at SoundEngine.SAMPLE_RATE, stored in
     * the cache folder under a name from AudioMath.cacheName, and then maps it. When that cache
     * file already exists, all decoding is skipped and the file is mapped as it is, so each
     * failure branch below that runs after the cache file is created deletes it.
     */
    public boolean loadFile(String path) {
        sourcePath = path;
        // Set before any check, so prepare never tempo-scales this clip, even when decoding fails.
        decoded = true;
        ready = false;
        // Will decode to PCM&Mono
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        String cachePath = AppPaths.cacheDir + AudioMath.cacheName(path);
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            Log.e("t", "Start decoding");
            MediaExtractor codecExtractor = new MediaExtractor();
            try {
                codecExtractor.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
                codecExtractor.release();
                return false;
            }

            // Only track 0 is read; a file whose first track is not audio is rejected even if a
            // later track is audio.
            MediaFormat format = codecExtractor.getTrackFormat(0);
            if (format == null) {
                Log.e("AudioTrack", "format is null");
                codecExtractor.release();
                return false;
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (!mime.startsWith("audio/")) {
                Log.e("AudioTrack", "First track is not audio track");
                codecExtractor.release();
                return false;
            }
            codecExtractor.selectTrack(0);
            // Rate and channel count come from the input track format and drive the resampling and
            // downmix steps below; the decoder's output format is only logged.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.v("AudioClip", "format ：" + format.toString());

            MediaCodec mediaCodec = null;
            try {
                mediaCodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mediaCodec == null) {
                Log.e("AudioTrack", "Can't create media codec!");
                codecExtractor.release();
                return false;
            }
            // No surface, no crypto and flags 0 configure the codec as a plain decoder whose
            // output buffers hold PCM bytes.
            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cachePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // When the cache file cannot be created, the codec and the extractor are released and
            // nothing is decoded.
            if (fos == null) {
                Log.e("AudioTrack", "Create output stream failed!");
                mediaCodec.stop();
                mediaCodec.release();
                codecExtractor.release();
                return false;
            }
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            boolean writeFailed = false;
            // These arrays are indexed by the indices the dequeue calls return; outputBuffers is
            // fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Start decoding

            byte[] chunk;
            // The loop ends when output end-of-stream is seen. Input is fed until its own
            // end-of-stream is queued; a busy decoder only means no input this round.
            while (true) {
                // -1 skips the input step once end-of-stream has been queued, so from then on the
                // loop only drains output.
                int inputIndex = sawInputEOS ? -1 : mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    int sampleSize = codecExtractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // flagged end-of-stream tells the decoder to finish.
                    if (sampleSize < 0) {
                        Log.d("AudioTrack", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        // Queues the compressed sample with its presentation time; advance then
                        // moves the extractor to the next sample.
                        mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, codecExtractor.getSampleTime(), 0);
                        codecExtractor.advance();
                    }
                }
                int outIndex = mediaCodec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("AudioTrack", "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = mediaCodec.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d("AudioTrack", "New format " + mediaCodec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("AudioTrack", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        // Any non-negative index is a filled output buffer holding info.size bytes
                        // of PCM.
                        ByteBuffer buffer = outputBuffers[outIndex];
                        chunk = new byte[info.size];
                        buffer.get(chunk);
                        // Clearing resets the buffer's position and limit before it goes back to
                        // the codec.
                        buffer.clear();
                        try {
                            fos.write(chunk);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Decoding runs on to end-of-stream after a write failure, and this
                            // flag has the cache file deleted below.
                            writeFailed = true;
                        }
                        mediaCodec.releaseOutputBuffer(outIndex, false);
                        break;
                }
                // The end-of-stream flag comes with the last output buffer, whose bytes the
                // default branch has already written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("AudioTrack", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    sawOutputEOS = true;
                    break;
                }
            } // End of decode loop
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaCodec.stop();
            mediaCodec.release();
            codecExtractor.release();
            // A partial cache is deleted, so a later call decodes again instead of mapping a
            // truncated file.
            if (!sawOutputEOS || writeFailed) {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                return false;
            }
            // Decoded, now check to resample, mono down
            if (sampleRate != SoundEngine.SAMPLE_RATE) {
                Log.e("AudioTrack", "Resampling");
                try {
                    FileInputStream is = new FileInputStream(cachePath);
                    FileOutputStream os = new FileOutputStream(cachePath + ".temp");
                    new Resampler(is, os, sampleRate, SoundEngine.SAMPLE_RATE,
                            2, 2, channelCount, Integer.MAX_VALUE, 0.0, 0, true);
                    new File(cachePath).delete();
                    new File(cachePath + ".temp").renameTo(new File(cachePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    cacheFile.delete();
                    return false;
                }
            }
            // Each 4-byte frame holds a left and then a right 16-bit little-endian sample, and
            // their average is written as one sample to a .temp file that then replaces the cache.
            if (channelCount == 2) {
                Log.e("AudioTrack", "Monoing");
                try {
                    FileInputStream fis = new FileInputStream(cachePath);
                    FileOutputStream fos2 = new FileOutputStream(cachePath + ".temp");
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    BufferedOutputStream bos = new BufferedOutputStream(fos2);
                    byte[] sample = new byte[4];
                    while (bis.read(sample) != -1) {
                        // The shift sign-extends the high byte and the mask keeps the low byte
                        // unsigned, so bytes 0xE8, 0x03 give 1000.
                        int sampleL = (sample[1] << 8) | (sample[0] & 0xFF);
                        int sampleR = (sample[3] << 8) | (sample[2] & 0xFF);
                        // Two 16-bit values always sum within int range; the arithmetic shift
                        // halves and rounds toward negative infinity, so L 1000 and R -3001 give
                        // -1001.
                        int sampleM = (sampleL + sampleR) >> 1;
                        // Writes the low byte (offset 0) and then the high byte (offset 8); -1001
                        // is 0xFC17 in 16 bits, so 0x17 is written first, then 0xFC.
                        for (int s = 0; s < 2; s++) {
                            int offset = s * 8;
                            int v = (sampleM >>> offset) & 0xFF;
                            bos.write(v);
                        }
                    }
                    bis.close();
                    bos.close();
                    new File(cachePath).delete();
                    new File(cachePath + ".temp").renameTo(new File(cachePath));

                } catch (Exception e) {
                    e.printStackTrace();
                    cacheFile.delete();
                    return false;
                }
            } else if (channelCount == 1) {
                // Do nothing
            } else {
                // The cache is removed so the next call does not map it as mono.
                Log.e("AudioTrack", "Unsupported channel count");
                cacheFile.delete();
                return false;
            }
        } // End of decode

        // map the decoded 16-bit samples
        try {
            // Reached both after a fresh decode and when the cache already existed; the earlier
            // channel is closed first.
            release();
            FileInputStream fis = new FileInputStream(cachePath);
            fileChannel = fis.getChannel();
            data = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            data.order(ByteOrder.LITTLE_ENDIAN);
            // Here sampleCount counts mono samples at the engine rate, so render consumes one
            // sample per output frame.
            sampleCount = (int) fileChannel.size() / 2;
            resetState();
            ready = true;
        } catch (IOException e) {
            // An IOException leaves ready false and returns false, while the cache file stays for
            // the next call.
            e.printStackTrace();
        }
        return ready;
    }

    /**
     * Streams the raw file through SoundEngine's tempo and effects chain, with applyTempo taken at
     * tempo, into a ".sca" sibling file.
     */
    private boolean writeScaled() {
        boolean result = false;
        // Reads the raw file named by load, not the data mapping, so the .sca file is always built
        // from the unscaled samples.
        final String path = AppPaths.samplesDir + folder + "/" + fileName;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Tempo is set on the shared engine before any samples are processed, so every block
            // below runs at this clip's tempo.
            SoundEngine.getInstance().applyTempo(tempo);

            fis = new FileInputStream(path);
            fos = new FileOutputStream(path + ".sca");
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] sampleBytes = new byte[2];
            short[] buffer = new short[2048];
            int cur = 0;
            // One 2-byte sample per read, decoded by PcmUtil and collected until 2048 samples fill
            // a block.
            while (bis.read(sampleBytes) != -1) {
                buffer[cur] = PcmUtil.decodeSample(sampleBytes);
                cur++;
                if (cur >= 2048) {
                    // Output is written with b.length, the length of the array processAudio
                    // returns, rather than with cur.
                    short[] b = SoundEngine.getInstance().processAudio(buffer, cur);
                    byte[] out = PcmUtil.shortsToBytes(b, b.length);
                    bos.write(out);
                    cur = 0;
                }
            }
            // The final partial block holds cur samples, from 0 to 2047, and is processed like the
            // full ones.
            short[] b = SoundEngine.getInstance().processAudio(buffer, cur);
            byte[] out = PcmUtil.shortsToBytes(b, b.length);
            bos.write(out);
            // flushEffects drains what the chain still holds after the last block, and those
            // samples end the .sca file.
            b = SoundEngine.getInstance().flushEffects();
            out = PcmUtil.shortsToBytes(b, b.length);
            bos.write(out);
            // Closing the buffered output writes any bytes still held in its buffer to the .sca
            // file.
            bos.close();
            bis.close();
            result = true;
        } catch (Exception e){
            // On any exception both streams are closed and false is returned, so prepare does not
            // go on to loadScaled.
            e.printStackTrace();
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps the .sca file built by writeScaled in place of the raw data, with sampleCount taken
     * from the scaled file; returns false when the file is missing or cannot be mapped.
     */
    private boolean loadScaled() {
        boolean result = false;
        final String path = AppPaths.samplesDir + folder + "/" + fileName + ".sca";
        File file = new File(path);
        if (file.exists()) {
            try {
                // The channel of the raw mapping is closed before the scaled file is mapped.
                if (fileChannel != null) {
                    fileChannel.close();
                }
                FileInputStream fis = new FileInputStream(path);
                fileChannel = fis.getChannel();
                data = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                data.order(ByteOrder.LITTLE_ENDIAN);
                sampleCount = (int) fileChannel.size() / 2;
                resetState();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds and maps the tempo-scaled copy for clips from load, and ready is true only when both
     * steps succeed. For a decoded clip it returns false and leaves ready unchanged.
     */
    public boolean prepare() {
        boolean result = false;
        if (!decoded) {
            ready = false;
            // Calculate scaled file

            if (writeScaled()) {
                if (loadScaled()) {
                    ready = true;
                }
            }
            result = ready;
        }
        return result;
    }

    /**
     * Starts playback from the first sample on the next render.
     */
    public void reset() {
        position = 0;
    }

    /**
     * The first note track in notes whose bars cover tick gives the offset in ticks from its start
     * bar, times SoundEngine.slotSamples samples per tick, clamped to sampleCount. With startBar 1
     * and tick TICKS_PER_BAR + 3, position becomes 3 * slotSamples. A tick outside every track
     * parks position at sampleCount, which is silence.
     */
    void seekTo(int tick) {
        for (Iterator<Track> i = notes.iterator(); i.hasNext(); ) {
            Track event = i.next();
            if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                    tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                int p = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) * SoundEngine.slotSamples;
                if (p < sampleCount) {
                    position = p;
                } else {
                    position = sampleCount;
                }
                return;
            }
        }
        position = sampleCount;
    }

    /**
     * Handles the volume curve, the pan curve and the note tracks for one tick, in that order.
     */
    @Override
    public void prepareForTick(int tick) {
        for (Iterator<Segment> i = linearCurve.points.iterator(); i.hasNext(); ) {
            Segment event = i.next();
            // At a segment's end tick the curve stops, so render falls back to the plain volume.
            if (tick == (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                linearCurve.stop();
            }
            if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                    tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                // Offset within the segment's pattern, which repeats every event.bars bars; with
                // bars 1, tick startBar * TICKS_PER_BAR + TICKS_PER_BAR + 5 gives offset 5.
                int offset = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) % (event.bars * SoundEngine.TICKS_PER_BAR);
                for (int j = 0; j < event.points.size(); j++) {
                    // Only a point lying exactly on offset changes the curve: it starts a ramp to
                    // the next point, and the last point stops the ramp.
                    if (event.points.get(j).tick == offset) {
                        if (j + 1 < event.points.size()) {
                            linearCurve.setSegment(event.points.get(j), event.points.get(j + 1));
                            break;
                        } else {
                            linearCurve.stop();
                            break;
                        }
                    }
                }
                // Only the first segment covering tick is used.
                break;
            }
        }
        // Same steps for the pan curve, curveDown.
        for (Iterator<Segment> i = curveDown.points.iterator(); i.hasNext(); ) {
            Segment event = i.next();
            if (tick == (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                curveDown.stop();
            }
            if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                    tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                int offset = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) % (event.bars * SoundEngine.TICKS_PER_BAR);
                for (int j = 0; j < event.points.size(); j++) {
                    if (event.points.get(j).tick == offset) {
                        if (j + 1 < event.points.size()) {
                            curveDown.setSegment(event.points.get(j), event.points.get(j + 1));
                            break;
                        } else {
                            curveDown.stop();
                            break;
                        }
                    }
                }
                break;
            }
        }
        for (Iterator<Track> i = notes.iterator(); i.hasNext(); ) {
            Track event = i.next();
            if (tick >= event.startBar * SoundEngine.TICKS_PER_BAR &&
                    tick < (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                // At a track's start tick the clip restarts from its first sample.
                if (tick == event.startBar * SoundEngine.TICKS_PER_BAR) {
                    position = 0;
                } else {
                    if (!decoded) {
                        if (loop) {
                            // For a looping non-decoded clip, position returns to 0 every loopBars
                            // bars from the track start: with loopBars 2 the restart falls 2 *
                            // TICKS_PER_BAR and 4 * TICKS_PER_BAR past the start, but not 3 *
                            // TICKS_PER_BAR past it.
                            int split = loopBars * SoundEngine.TICKS_PER_BAR;
                            int delta = (tick - event.startBar * SoundEngine.TICKS_PER_BAR) % split;
                            if (delta == 0) {
                                position = 0;
                            }
                        }
                    }
                }
            }
            // The end tick silences the clip; since every track is visited, where one track ends
            // on the tick another starts, the later of the two in notes decides position.
            if (tick == (event.startBar + event.barCount) * SoundEngine.TICKS_PER_BAR) {
                position = sampleCount;
            }
        }
    }

    /**
     * Mixes into interleaved stereo: buffer holds frameCount frames, two shorts each. Only an
     * unmuted track (mute state 0) renders, and past sampleCount temp stays zero.
     */
    @Override
    public void render(short[] buffer, int frameCount) {
        if (muteState == 0) {
            // temp is zero-filled, so frames past the end of the clip feed silence into the
            // effects.
            short[] temp = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                    // Without a mapping nothing is mixed and buffer is left as it came.
                    if (!ready) {
                        return;
                    }
                    if (position < sampleCount) {
                        temp[i] = (short) Math.max(-32768,
                                Math.min(32767,
                                        data.getShort(position * 2)));
                        position++;
                    }
            }
            // Process effect
            for (int i = 0; i < frameCount; i++) {
                if (ready) {
                    // Apply curve
                    float master = linearCurve.apply(volume);
                    short b = temp[i];
                    // Each of the FILTER_COUNT effects runs in order on every frame, silent ones
                    // included.
                    for (int j = 0; j < FILTER_COUNT; j++) {
                        b = effects[j].process(b);
                    }
                    float p = curveDown.apply(pan);
                    // Pan p becomes two gains: p 0.5 gives 1 on both sides, p 0.25 gives left 1
                    // and right 0.5, and p 0 gives left only.
                    float volumeL = Math.max(0, Math.min(1, (1 - p) * 2));
                    float volumeR = Math.max(0, Math.min(1, p * 2));
                    // Each channel is added to what buffer already holds and clamped to the 16-bit
                    // range, so instruments sum into one mix.
                    buffer[i * 2] = (short) Math.max(-32768,
                            Math.min(32767, (int) (volumeL * (b * master * SoundEngine.masterVolume)) +
                                    buffer[i * 2]));
                    buffer[i * 2 + 1] = (short) Math.max(-32768,
                            Math.min(32767, (int) (volumeR * (b * master * SoundEngine.masterVolume)) +
                                    buffer[i * 2 + 1]));
                }
            }
        }
    }

    public AudioFileClip() {
        type = TYPE_AUDIO;
    }

    @Override
    public void resetState() {
        // Parks position at the end, so render gives silence until prepareForTick sets a start.
        position = sampleCount;
    }

    @Override
    public void release() {
        // Closes only the channel: the mapped data stays readable, and ready is not cleared.
        try {
            if (fileChannel != null) {
                fileChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
