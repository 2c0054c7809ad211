/*
 * A feedback comb filter over a circular 44100-sample buffer. process reads the sample written
 * delayOffset steps earlier, stores the input plus that sample times damping, and returns the
 * input plus that sample times feedback. Callers call process and then advance once per sample,
 * because only advance moves the write position. The generic frequency and Q controls map onto
 * mode and damping.
 */
package audio.filters;

import com.tormero.midimaker.engine.SoundEngine;

import java.util.Arrays;

public class CombFilter extends AudioFilter {

	private int mode;
	private int bufferSize = 44100;
	private int writeIndex;
	private int delayOffset;
	private float feedback;
	private float damping;
	private float[] buffer = new float[bufferSize];
	
	public CombFilter() {
		setMode(1);
		feedback = 0.7f;
		damping = 0.6f;
	}
	
	public void setMode(int mode) {
		this.mode = Math.max(0, Math.min(3, mode));		
		// Mode 0 gives the longest delay, 16 times SoundEngine.slotSamples, and mode 3 the
		// shortest, 4 times. process expects this offset to be at most bufferSize.
		this.delayOffset = (4 - this.mode) * (SoundEngine.slotSamples * 4);
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setFeedback(float feedback) {
		this.feedback = feedback;
	}
	
	public float getFeedback() {
		return feedback;
	}
	
	public void setDamping(float damping) {
		this.damping = damping;
	}
	
	public float getDamping() {
		return damping;
	}

	@Override
	public float process(float x) {
		int readIndex = (writeIndex - delayOffset + bufferSize) % bufferSize;
		float delay = buffer[readIndex];
		// The buffer recirculates through damping, not feedback. Damping therefore sets how fast
		// echoes decay, while feedback only sets how loud the delayed copy is in the output.
		buffer[writeIndex] = x + delay * damping;
		return x + delay * feedback;
	}
	
	@Override
	public void advance() {
		writeIndex = (writeIndex + 1) % bufferSize;		
	}
	
	@Override
	public void reset() {
		// writeIndex is kept, so the delay line keeps its position after it is cleared.
		Arrays.fill(buffer, 0.0f);
	}
	
	@Override
	public void setFrequency(float frequency) {
		// steps of 0.25 select the mode, clamped to 0...3
		setMode((int)(frequency/0.25f));
	}
	
	@Override
	public float getFrequency() {
		// Example: setFrequency(0.6) selects mode 2, and this method then returns 0.5.
		return 0.25f * getMode();
	}
	
	
	@Override
	public void setQ(float q) {
		setDamping(q);
	}
	
	@Override
	public float getQ() {
		return getDamping();
	}

	@Override
	public void setTick(int tick) {
		
	}
	
}
