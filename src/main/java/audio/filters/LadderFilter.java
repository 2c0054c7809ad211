/*
 * A four-stage resonant ladder filter that runs one sample per call. The last stage output, scaled
 * by resonance, is fed back and subtracted from the input, and the result is soft-clipped. process
 * returns the low-pass output, or the fed-back input minus it in high-pass mode. Cutoff and
 * resonance are set only through their own setters, and the generic hooks do nothing.
 */
package audio.filters;

public class LadderFilter extends AudioFilter {

	private float cutoff;
	private float resonance;
	private boolean highPass;
	private float previousInput;
	private float stage1, stage2, stage3, stage4;

	// Processes one channel of an interleaved stereo buffer.
	public void processShorts(short[] buffer, int samples, int channel) {
		for (int i = 0; i < samples; i++) {
			buffer[i*2+channel] = process(buffer[i*2+channel]);
		}
	}
	
	@Override
	public float process(float in) {
		
		float gi = 1.0f - cutoff;
		// Example: a cutoff of 0.5 gives gi 0.5, alpha 0.7 and k 0.4.
		float alpha = cutoff + 0.8f * cutoff * gi;
		float k = alpha + alpha - 1.0f;

		// The resonance multiplier grows as cutoff falls. For a cutoff of 0.5 it is (1.4 + 0.5) *
		// 0.25 + 1 = 1.475.
		float input = in - ((gi * (5.6f * gi) + (1.0f - gi)) * (0.5f * gi) + 1.0f) * resonance * stage4;
		float prev1 = stage1;
		// Each stage sums its input now and one sample earlier. The old value of a stage is saved
		// before it is overwritten, so the stages must be updated in this order.
		stage1 = (previousInput + input) * alpha - stage1 * k;
		float prev2 = stage2;
		stage2 = (prev1 + stage1) * alpha - stage2 * k;
		float prev3 = stage3;
		stage3 = (prev2 + stage2) * alpha - stage3 * k;
		stage4 = alpha * (prev3 + stage3) - k * stage4;
		stage4 -= stage4 * stage4 * stage4 * 0.166667f;
		previousInput = input;

		return highPass ? input - stage4 : stage4;
		
	}
	
	@Override
	public void advance() {
	}
	
	public void setCutoff(float cutoff) {
		this.cutoff = cutoff;
	}

	public float getCutoff() {
		return cutoff;
	}
	
	public void setResonance(float resonance) {
		this.resonance = resonance;
	}

	public float getResonance() {
		return resonance;
	}

	public void setHighPass(boolean highPass) {
		this.highPass = highPass;
	}
	
	public boolean isHighPass() {
		return highPass;
	}
	
	@Override
	public void reset() {
	}

	@Override
	public void setTick(int tick) {
	}

	@Override
	public void setFrequency(float frequency) {
	}
	
	@Override
	public float getFrequency() {
		return 0.0f;
	}
	
	@Override
	public void setQ(float q) {
	}

	@Override
	public float getQ() {
		return 0.0f;
	}
	
	
	

}
