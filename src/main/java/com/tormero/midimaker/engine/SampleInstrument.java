package com.tormero.midimaker.engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import project.AppPaths;

/**
 * Plays one raw 16-bit sample buffer through its own synth handle.
 */
public class SampleInstrument extends Instrument
{
    public boolean loaded; // only set when well loaded
    public boolean fromFile; // loaded from a file path
    public String folder; // folder name
    public String fileName; // file name of sample
    public String filePath; // path of sample file
    private long handle; // native synth handle
    public int pitchBendRange=1;
    private int sampleCounter;

    public SampleInstrument(){
        type = TYPE_SAMPLE;
    }

    /**
     * Reads the whole file as little-endian 16-bit samples with no header skipped, and drops an
     * odd trailing byte. Any exception leaves loaded false.
     */
    public boolean loadSample(String folder, String fileName)
    {
        this.folder = folder;
        this.fileName = fileName;
        fromFile=false; // loading by folder and name, not a file path

        loaded=false;

        FileChannel fc = null;
        try {
            fc = new FileInputStream(AppPaths.samplesDir+folder + "/" + fileName).getChannel();

            // wrap
            ByteBuffer dataBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0,fc.size());
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = dataBuffer.asShortBuffer();
            short[] samples=new short[shortBuffer.remaining()]; // buffer array
            shortBuffer.get(samples);

            // create synth
            handle = FluidSynth.malloc();
            // open synth
            FluidSynth.open(handle);

            // load buffer
            int ret = FluidSynth.loadSample(handle, samples);
            // test whether succeeded
            if(ret != 0)
            {
                // A nonzero result from loadSample counts as success.
                loaded=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finalize and close
            if (fc!=null)
            try {
                fc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Skips a 44-byte WAV header and reads the rest as little-endian 16-bit samples. A file
     * shorter than 44 bytes makes map throw, which is caught below and returns false.
     */
    public boolean loadFile(String filePath)
    {
        this.filePath = filePath;
        fromFile=true; // loading from a file, not by folder and name

        loaded=false;

        FileChannel fc = null;
        try {
            fc = new FileInputStream(filePath).getChannel();

            // wrap // skip first 44 bytes as WAV header
            ByteBuffer dataBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 44,fc.size()-44);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = dataBuffer.asShortBuffer();

            // Data of a million samples or more is not loaded, leaving loaded false without an
            // exception.
            if (shortBuffer.remaining()<1000000) { // not too long
                short[] samples = new short[shortBuffer.remaining()]; // buffer array
                shortBuffer.get(samples);

                // create synth
                handle = FluidSynth.malloc();
                // open synth
                FluidSynth.open(handle);

                // load buffer
                int ret = FluidSynth.loadSample(handle, samples);
                // test whether succeeded
                if (ret != 0) {
                    loaded = true;
                }
            }
            // The finally block closes the channel again. Closing a channel that is already closed
            // has no effect.
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finalize and close
            if (fc!=null)
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return loaded;
    }

    public void noteOn(int key, int velocity)
    {
        FluidSynth.noteOn(handle, 0, key, velocity);
    }

    public void noteOff(int key)
    {
        FluidSynth.noteOff(handle, 0, key);
    }

    public void allNotesOff() {
        FluidSynth.allNotesOff(handle,0);
    }

    public void setPitchBendRange(int range) {
        pitchBendRange=range;
        FluidSynth.pitchBendRange(handle, range);
    }

    /**
     * Same tick logic as SoundFontInstrument: curves change only on exact point matches, and only
     * the first segment or track covering the tick is used.
     */
    @Override
    public void prepareForTick(int tick) {
        // linear envelope
        for (Segment segment : linearCurve.points){
            // check each segment
            if (tick==(segment.startBar + segment.barCount)* SoundEngine.TICKS_PER_BAR)
            { // tick is the end of the loop
                linearCurve.stop();
            }
            // tick inside this segment
            if (tick>=segment.startBar * SoundEngine.TICKS_PER_BAR && tick<(segment.startBar + segment.barCount) * SoundEngine.TICKS_PER_BAR) {
                // get the position of tick in the loop (e.g. calc progress in the current range)
                int ts=(tick-segment.startBar * SoundEngine.TICKS_PER_BAR) % (segment.bars*SoundEngine.TICKS_PER_BAR);
                // ts above is the loop position. startBar 1, bars 2 and tick 300 give (300-64)%128
                // = 108.
                for (int j = 0; j < segment.points.size(); j++)
                {
                    if (segment.points.get(j).tick == ts)
                    {
                        // copy this point values
                        if (j+1<segment.points.size()) {
                            linearCurve.setSegment(segment.points.get(j), segment.points.get(j + 1));
                        } else {
                            linearCurve.stop();
                        }
                        break;
                    }
                }
                break; // only one segment applies to a tick
            }
        }

        // curveUp envelope
        for (Segment segment : curveUp.points){
            // check each segment
            if (tick==(segment.startBar + segment.barCount)* SoundEngine.TICKS_PER_BAR)
            { // tick is the end of the loop
                curveUp.stop();
            }
            // tick inside this segment
            if (tick>=segment.startBar * SoundEngine.TICKS_PER_BAR && tick<(segment.startBar + segment.barCount) * SoundEngine.TICKS_PER_BAR) {
                // get the position of tick in the loop (e.g. calc progress in the current range)
                int ts=(tick-segment.startBar * SoundEngine.TICKS_PER_BAR) % (segment.bars*SoundEngine.TICKS_PER_BAR);
                for (int j = 0; j < segment.points.size(); j++)
                {
                    if (segment.points.get(j).tick == ts)
                    {
                        // copy this point values
                        if (j+1<segment.points.size()) {
                            curveUp.setSegment(segment.points.get(j), segment.points.get(j + 1));
                        } else {
                            curveUp.stop();
                        }
                        break;
                    }
                }
                break; // only one segment applies to a tick
            }
        }

        // curveDown envelope
        for (Segment segment : curveDown.points){
            // check each segment
            if (tick==(segment.startBar + segment.barCount)* SoundEngine.TICKS_PER_BAR)
            { // tick is the end of the loop
                curveDown.stop();
            }
            // tick inside this segment
            if (tick>=segment.startBar * SoundEngine.TICKS_PER_BAR && tick<(segment.startBar + segment.barCount) * SoundEngine.TICKS_PER_BAR) {
                // get the position of tick in the loop (e.g. calc progress in the current range)
                int ts=(tick-segment.startBar * SoundEngine.TICKS_PER_BAR) % (segment.bars*SoundEngine.TICKS_PER_BAR);
                for (int j = 0; j < segment.points.size(); j++)
                {
                    if (segment.points.get(j).tick == ts)
                    {
                        // copy this point values
                        if (j+1<segment.points.size()) {
                            curveDown.setSegment(segment.points.get(j), segment.points.get(j + 1));
                        } else {
                            curveDown.stop();
                        }
                        break;
                    }
                }
                break; // only one segment applies to a tick
            }
        }

        // notes
        for (Track track:notes){
            // check each note at current tick and see if it's the start of that note
            if (tick==(track.startBar+track.barCount)*SoundEngine.TICKS_PER_BAR) allNotesOff();
            if (tick<track.startBar*SoundEngine.TICKS_PER_BAR || tick>=(track.startBar+track.barCount)*SoundEngine.TICKS_PER_BAR) continue; // next track

            // get position of tick in loop tick range
            int ts=(tick-track.startBar*SoundEngine.TICKS_PER_BAR)%(track.bars*SoundEngine.TICKS_PER_BAR);
            if (ts==0) allNotesOff(); // clear stuck notes at the start of every loop
            // Every entry in notes must be a MidiTrack. Velocity 0..1 is scaled to 0..127.
            for (Note note:((MidiTrack)track).notes){
                if (ts==note.startTick+note.duration) FluidSynth.noteOff(handle,0,note.key);
                if (ts==note.startTick) FluidSynth.noteOn(handle, 0, note.key,(int)(note.velocity*127));
            }
            break; // only one track in each instrument can be active in the same tick
        }
    }

    @Override
    public void render(short[] buffer, int sampleCount) {

        // Only mute state 0 mixes. buffer is interleaved stereo, needing 2*sampleCount entries, and
        // output is added onto it.
        if (loaded && muteState==0)
        {
            short[] mono = new short[sampleCount]; // mono tmp buffer
            FluidSynth.fillBuffer(handle, mono, sampleCount); // write samples to buffer (MONO 16 bits PCM)
            for (int i = 0; i < sampleCount; i++)
            {
                // envelope
                float envLevel = linearCurve.apply(volume);
                sampleCounter++;
                // Pitch bend updates every 50 samples here, not every 200 as in
                // SoundFontInstrument. The counter carries across calls.
                if (sampleCounter>=50) sampleCounter=0;
                float pitch=curveUp.apply(0.5f)*16384; // pitch bend value
                // update the pitch bend only once every 50 samples
                if (curveUp.enabled && sampleCounter==0) FluidSynth.pitchBend(handle,(int)pitch);
                short sample = mono[i];
                // mono
                for (int e=0;e<FILTER_COUNT;e++)
                {
                    // effects must hold at least five entries. Each one takes and returns a 16-bit
                    // sample.
                    sample = effects[e].process(sample);
                }
                // pan curve
                float panLevel=curveDown.apply(pan);

                // panLevel 0.5 keeps both sides at full level, 0 sends left only, and 1 sends
                // right only.
                float lf=Math.max(0,Math.min(1,(1-panLevel)*2));
                float rf=Math.max(0,Math.min(1,(panLevel)*2));

                // apply panning
                int l,r;
                // Sums stay in int and are clamped before the cast, so overflow saturates instead
                // of wrapping.
                l=buffer[i*2]+(int)(lf*(sample*envLevel*SoundEngine.masterVolume)); r=buffer[i*2+1]+(int)(rf*(sample*envLevel*SoundEngine.masterVolume));

                // write to buffer
                buffer[i*2]=(short)Math.max(-32768,Math.min(32767,l));
                buffer[i*2+1]=(short)Math.max(-32768,Math.min(32767,r));
            }
        }
    }

    @Override
    public void resetState() {
        allNotesOff();
    }

    @Override
    public void release()
    {
        // release fluid synth instance
        FluidSynth.unloadFont(handle);
        FluidSynth.close(handle);
        // Unload and close come before free. The handle must not be used after release.
        FluidSynth.free(handle);

    }
}
