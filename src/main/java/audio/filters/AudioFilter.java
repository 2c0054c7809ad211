package audio.filters;

/**
 * Base of the track effects. Tracks call process(short) once per sample: a bypassed filter passes
 * the sample through; otherwise the sample, scaled to -1..1, goes through process(float), the
 * filter advances one sample, and mix blends the result with the dry sample. The XY pad's pair is
 * size/damp, which are frequency/Q unless a filter overrides them.
 */
public abstract class AudioFilter {

	private boolean bypassed = true;
	private float mix = 1.0f;

	public abstract float process(float input);

	public short process(short input) {
		if (bypassed) return input;
		float x = input / 32768.0f;
		float y = process(x);
		advance();
		return (short) Math.max(-32768, Math.min(32767, (int) ((x + (y - x) * mix) * 32768.0f)));
	}

	public void advance() {
	}

	public void reset() {
	}

	public void setTick(int tick) {
	}

	public void setFrequency(float frequency) {
	}

	public float getFrequency() {
		return 0.0f;
	}

	public void setQ(float q) {
	}

	public float getQ() {
		return 0.0f;
	}

	public void setDrive(float drive) {
	}

	public float getDrive() {
		return 0.0f;
	}

	public void prepare() {
	}

	public void clearBuffers() {
	}

	public void setMode(int mode) {
	}

	public void setSize(float size) {
		setFrequency(size);
	}

	public float getSize() {
		return getFrequency();
	}

	public void setDamp(float damp) {
		setQ(damp);
	}

	public float getDamp() {
		return getQ();
	}

	public void setParamX(float x) {
		setSize(x);
	}

	public float getParamX() {
		return getSize();
	}

	public void setParamY(float y) {
		setDamp(y);
	}

	public float getParamY() {
		return getDamp();
	}

	public boolean isBypassed() {
		return bypassed;
	}

	public void setBypassed(boolean bypassed) {
		this.bypassed = bypassed;
	}

	public boolean isEnabled() {
		return !bypassed;
	}

	public void setEnabled(boolean enabled) {
		bypassed = !enabled;
	}

	public float getMix() {
		return mix;
	}

	public void setMix(float mix) {
		this.mix = mix;
	}
}
