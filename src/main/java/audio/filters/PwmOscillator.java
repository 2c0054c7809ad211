package audio.filters;

import com.tormero.midimaker.engine.SoundEngine;

/**
 * Gain envelope over one bar, rising from 0 at the bar start to 1 at its end; pulseWidth shapes
 * the curve.
 */
public class PwmOscillator extends AudioFilter {

	private int phase;
	private float pulseWidth = 0.2f;

	public void setPulseWidth(float pulseWidth) {
		this.pulseWidth = pulseWidth;
	}

	public float getPulseWidth() {
		return pulseWidth;
	}

	@Override
	public void setFrequency(float frequency) {
		setPulseWidth(frequency);
	}

	@Override
	public float getFrequency() {
		return getPulseWidth();
	}

	@Override
	public void setQ(float q) {

	}

	@Override
	public float getQ() {
		return 0.5f;
	}

	@Override
	public void advance() {
		// phase counts samples within the bar and wraps at barSamples.
		phase++;
		if (phase >= SoundEngine.barSamples) {
			phase = 0;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void setTick(int tick) {
		// Realigns to the bar start only on every 16th tick.
		if (tick % 16 == 0) {
			phase = 0;
		}
	}

	@Override
	public float process(float input) {

		final float width = pulseWidth;
		final float rest = 1.0f-width;

		// Position within the bar, 0 .. 1
		float v = (float)phase/SoundEngine.barSamples;
		// x is the root of (1-2w)x^2 + 2wx = v. A width of 0.5 makes the denominator below zero,
		// where the equation is linear and x is v.
		float t = (float)Math.sqrt(4.0f*width*width + 4.0f*v - v*(8.0f*width));
		float x1 = (t - 2.0f*width) / (2.0f - 4.0f*width);
		float x2 = (-t - 2.0f*width) / (2.0f - 4.0f*width);
		if (width == 0.5f) {
			x1 = v;
		}
		// The negated test also catches NaN, which appears when the square root's argument is
		// negative (possible when width is above 0.5).
		if (!(x1 > 0)) {
			if (x2 > 0) {
				x1 = x2;
			} else {
				x1 = 0.0f;
			}
		}
		// For width 0.2 and v 0.25, x is about 0.393 and the gain about 0.536.
		return (x1*x1 + 2.0f*x1*(1.0f-x1)*rest) * input;

	}

}
