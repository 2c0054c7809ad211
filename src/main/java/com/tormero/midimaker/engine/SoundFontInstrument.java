package com.tormero.midimaker.engine;

import java.io.File;
import project.AppPaths;

public class SoundFontInstrument extends Instrument
{
    public boolean loaded;
    public String folder; // folder name
    public String fileName; // file name of sound font
    public int bank;
    private long handle; // native synth handle
    public int pitchBendRange=1;
    private int sampleCounter;

    public SoundFontInstrument(){
        type = TYPE_INSTRUMENT;
    }

    /**
     * Sets folder and fileName even when the file is missing and false is returned. Later calls
     * reuse the existing synth handle and unload the old font instead of creating another synth.
     */
    public boolean loadFont(String folder, String fileName)
    {
        this.folder = folder;
        this.fileName = fileName;

        String fullPath = AppPaths.samplesDir+folder+"/"+fileName;
        File font = new File(fullPath);
        if(!font.exists()) return false;

        // release previously loaded sound font first
        if(! FluidSynth.isLoaded(handle))
        {
            // create synth
            handle = FluidSynth.malloc();
            // open synth
            FluidSynth.open(handle);
        }
        else
        {
            // unload previous font
            FluidSynth.unloadFont(handle);
            loaded = false;
        }

        // Load Sound Font from the path
        int ret = FluidSynth.loadFont(handle, fullPath);
        // test whether succeeded
        if(ret != 0)
        {
            // A nonzero result from loadFont counts as success.
            loaded=true;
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

    @Override
    public void prepareForTick(int tick) {
        // linear envelope
        for (Segment segment : linearCurve.points){
            // check each segment
            if (tick==(segment.startBar + segment.barCount)* SoundEngine.TICKS_PER_BAR)
            { // tick is the end of the loop
                // At a tick equal to the range end, the range test below fails, so stopping here
                // is the only action for that tick.
                linearCurve.stop();
            }
            // tick inside this segment
            if (tick>=segment.startBar * SoundEngine.TICKS_PER_BAR && tick<(segment.startBar + segment.barCount) * SoundEngine.TICKS_PER_BAR) {
                // get the position of tick in the loop (e.g. calc progress in the current range)
                int ts=(tick-segment.startBar * SoundEngine.TICKS_PER_BAR) % (segment.bars*SoundEngine.TICKS_PER_BAR);
                // ts is the position inside the repeating loop. For startBar 2, bars 1 and tick
                // 200 it is (200-128)%64 = 8.
                for (int j = 0; j < segment.points.size(); j++)
                {
                    // The curve only changes on an exact point match. Between points the running
                    // segment keeps going, and reaching the last point stops the curve.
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
                // Later segments are not examined for this tick, so their end-of-range stop checks
                // are skipped too.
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
            // Every entry in notes must be a MidiTrack or this cast throws. Velocity 0..1 is
            // scaled to 0..127, so 0.5 gives 63.
            for (Note note:((MidiTrack)track).notes){
                if (ts==note.startTick+note.duration) FluidSynth.noteOff(handle,0,note.key);
                if (ts==note.startTick) FluidSynth.noteOn(handle, 0, note.key,(int)(note.velocity*127));
            }
            // Only the first track covering the tick plays. The end-of-range allNotesOff of later
            // tracks is skipped as well.
            break; // only one track in each instrument can be active in the same tick
        }
    }

    @Override
    public void render(short[] buffer, int sampleCount) {
        // Only mute state 0 mixes. buffer is interleaved stereo with at least 2*sampleCount
        // entries, and output is added onto its existing content.
        if (loaded && muteState==0)
        {
            short[] mono = new short[sampleCount]; // mono tmp buffer
            FluidSynth.fillBuffer(handle, mono, sampleCount); // write samples to buffer (MONO 16 bits PCM)
            for (int i = 0; i < sampleCount; i++)
            { 
                // envelope
                float envLevel = linearCurve.apply(volume);
                sampleCounter++;
                // The counter carries across render calls, so bends go out every 200 samples
                // whatever the block size.
                if (sampleCounter>=200) sampleCounter=0;
                // A curve value of 0.5 maps to 8192, the MIDI pitch bend centre.
                float pitch=curveUp.apply(0.5f)*16384; // pitch bend value
                // update the pitch bend only once every 200 samples
                if (curveUp.enabled && sampleCounter==0) FluidSynth.pitchBend(handle,(int)pitch);
                short sample = mono[i];
                // mono
                for (int e=0;e<FILTER_COUNT;e++)
                {
                    // effects must hold at least five entries.
                    sample = effects[e].process(sample);
                }
                // pan curve
                float panLevel=curveDown.apply(pan);

                // panLevel 0.5 gives full level on both sides, 0 gives left only, and 0.75 gives
                // left 0.5 with right 1.
                float lf=Math.max(0,Math.min(1,(1-panLevel)*2));
                float rf=Math.max(0,Math.min(1,(panLevel)*2));

                // apply panning
                int l,r;
                // Sums stay in int and are clamped before the cast, so loud mixes saturate instead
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
        // The font is unloaded and the synth closed before its memory is freed. The handle must
        // not be used after this.
        FluidSynth.close(handle);
        FluidSynth.free(handle);

    }

}
