/*
 * A four-pole resonant low-pass filter whose cutoff, resonance and drive are set on 0-to-1 scales
 * and mapped to fixed ranges. Changing cutoff or resonance recomputes the pole and feedback
 * coefficients, which process then uses for four cascaded stages, a cubic clip and output gain.
 * Drive is applied only at the output, so it needs no recomputation. Stage state persists between
 * calls, and reset does not clear it.
 */
package audio.filters;

import com.tormero.midimaker.engine.SoundEngine;

public class MoogFilter extends AudioFilter {
	private static final float MIN_CUTOFF = 60.0f;
	private static final float MAX_CUTOFF = 22050.0f;
	private static final float MIN_RESONANCE = 0.12f;
	private static final float MAX_RESONANCE = 0.3f;
	private static final float RESONANCE_RANGE = 0.18f;
	private static final float MIN_DRIVE = 1.0f;
	private static final float MAX_DRIVE = 10.0f;

	private float pole, poleOffset, feedbackGain;
	private float resonance = MIN_RESONANCE;
	private float cutoff = MAX_CUTOFF;
	private float drive = MIN_DRIVE;
	private float stage1, stage2, stage3, stage4;
	private float prevInput, prevStage1, prevStage2, prevStage3;
	
	public MoogFilter() {
		// These map to 60 + 0.4 * 21990 = 8856 Hz and to a resonance of 0.12 + 0.6 * 0.18 = 0.228.
		setCutoffScaled(.40f);
		setResonanceScaled(.60f);

	}
	
	private void setCutoff(float cutoff) {
		float clamped = cutoff < MIN_CUTOFF ? MIN_CUTOFF : cutoff;
		this.cutoff = clamped > MAX_CUTOFF ? MAX_CUTOFF : clamped;
		recomputeCoefficients();
	}

	private void setResonance(float resonance) {
		// Not clamped, unlike cutoff, so a scaled value above 1 gives a resonance above
		// MAX_RESONANCE.
		this.resonance = resonance;
		recomputeCoefficients();
	}

	private void setCutoffScaled(float v) {
		setCutoff(MIN_CUTOFF + v*(MAX_CUTOFF-MIN_CUTOFF));
	}

	private float getCutoffScaled() {
		return (cutoff - MIN_CUTOFF) / (MAX_CUTOFF-MIN_CUTOFF);
	}

	private void setResonanceScaled(float v) {
		setResonance(MIN_RESONANCE + v*RESONANCE_RANGE);
	}

	private float getResonanceScaled() {
		return (resonance - MIN_RESONANCE) / RESONANCE_RANGE;
	}

	private void setDriveScaled(float v) {
		drive = MIN_DRIVE + v*(MAX_DRIVE-MIN_DRIVE);
	}

	private float getDriveScaled() {
		return (drive - MIN_DRIVE) / (MAX_DRIVE-MIN_DRIVE);
	}

	private void recomputeCoefficients() {
		// Cheap pole coefficient approximation.
		pole = (cutoff + cutoff) / SoundEngine.SAMPLE_RATE;
		pole *= (1.8f - pole*0.8f);

		poleOffset = pole + pole - 1.0f;
		float t = (1.0f - pole) * 1.386249f;
		float t2 = 12.0f + t*t;
		feedbackGain = resonance * (t2 + 6.0f*t) / (t2 - 6.0f*t);

	}
	
	@Override
	public void advance() {
		
	}

	@Override
	public void reset() {		
	}

	@Override
	public void setTick(int tick) {
	}


	@Override
	public float process(float input) {

		// Four one-pole stages with resonance feedback.
		float x = (input - feedbackGain * stage4);
		stage1 = x * pole + prevInput * pole - poleOffset * stage1;
		stage2 = stage1 * pole + prevStage1 * pole - poleOffset * stage2;
		stage3 = stage2 * pole + prevStage2 * pole - poleOffset * stage3;
		stage4 = stage3 * pole + prevStage3 * pole - poleOffset * stage4;

		// Cubic soft clipper
		stage4 = (float)(stage4 - (stage4*stage4*stage4) / 6.0);
		
		// Saved only after all four stages, so that on the next sample each stage sees this
		// sample's value of its input.
		prevInput = x;
		prevStage1 = stage1;
		prevStage2 = stage2;
		prevStage3 = stage3;
		return stage4 * drive;
		
	}

	@Override
	public void setFrequency(float frequency) {
		setCutoffScaled(frequency);
	}
	
	@Override
	public float getFrequency() {
		return getCutoffScaled();
	}
	
	@Override
	public void setQ(float q) {
		setResonanceScaled(q);
	}

	@Override
	public float getQ() {
		return getResonanceScaled();
	}
	
	@Override
	public void setDrive(float drive) {
		setDriveScaled(drive);
	}

	@Override
	public float getDrive() {
		return getDriveScaled();
	}
}
