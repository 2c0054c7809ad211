package audio.filters;

import java.util.Arrays;

// Reverb built from parallel comb filters feeding a chain of all-pass filters
public class Reverb extends AudioFilter {

  // -------------------------------------------------------------------------
  // ================== Private Fields

  // --- Private Constants

  private static final float           allPassFeedback      = 0.5f;
  private static final int             combCount            = 8;
  private static final int             allPassCount         = 4;
  private static final int []          combLengths          = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
  private static final int []          allPassLengths       = {556, 441, 341, 225};

  // --- Private Properties

  private float                        roomFeedback;
  private float                        damping;
  private float                        wet;
  private float                        freeze;
  private float                        gain;
  private AllPassFilter []             allPasses;
  private CombFilter []                combs;

  // ---

  /**
   * Create a new reverb effector
   */
  public Reverb () {
    this.allPasses = new AllPassFilter[allPassCount];
    this.combs = new CombFilter[combCount];

    // Initialize all pass filters
    for (int i = 0; i < allPassCount; i++) {
      AllPassFilter filter = new AllPassFilter();
      filter.setBuffer(new float[allPassLengths[i]]);
      this.allPasses[i] = filter;
    }
    // Initialize comb filters
    for (int i = 0; i < combCount; i++) {
      CombFilter filter = new CombFilter();
      filter.setBuffer(new float[combLengths[i]]);
      this.combs[i] = filter;
    }
    // Set default values
    this.setWet(1);
    this.setDamping(.7f);
    this.setRoomSize(.7f);
    this.setMix(.45f);

    // Buffer will be full of rubbish - so we MUST mute them
    this.clearBuffers();
  }

  // ---

  @Override
  public float process(float input) {
    float output = 0f;
    // Every comb gets the same scaled input, and their outputs add rather than chain.
    float combInput = input * this.gain;
    // Accumulate comb filters in parallel
    for (int i = 0; i < combCount; i++) {
      output += this.combs[i].process(combInput);
    }
    // Feed through all pass filters in series
    for (int i = 0; i < allPassCount; i++) {
      output = this.allPasses[i].process(output);
    }
    return output;
  }

  @Override
  public void prepare() {
    // Do nothing
  }

  @Override
  public void clearBuffers() {
    // While frozen, the buffers are left alone so the held tail survives. The constructor still
    // clears them because freeze starts at 0.
    if (this.freeze >= 0.5f) return;
    for (int i = 0; i < combCount; i++) {
      this.combs[i].clear();
    }
    for (int i = 0; i < allPassCount; i++) {
      this.allPasses[i].clear();
    }
  }

  @Override
  public void setMode(int value) {
    // Do nothing
  }

  @Override
  public void setSize(float value) {
    this.setRoomSize(value);
  }

  @Override
  public float getSize() {
    return this.getRoomSize();
  }

  // Set the dampening value
  @Override
  public void setDamp(float value) {
    this.setDamping(value);
  }

  @Override
  public float getDamp() {
    return this.getDamping();
  }

  private void update() {
    // Recalculate internal values after parameter change
    float feedback, dampening;
    // While freeze is 0.5 or more the combs get feedback 1, damping 0 and input gain 0, so no new
    // input enters and the stored tail keeps circulating.
    if (this.freeze >= 0.5f) {
      feedback = 1;
      dampening = 0;
      this.gain = 0;
    }
    else {
      feedback = this.roomFeedback;
      dampening = this.damping;
      // Eight comb outputs are summed, so the input is scaled down before it enters them.
      this.gain = 0.04f;
    }
    // Set internal arguments for all comb filters
    for (int i = 0; i < combCount; i++) {
      this.combs[i].feedback = feedback;
      this.combs[i].setDamp(dampening);
    }
  }

  // The following get/set methods rely on the update()
  // function to set up the real Reverb coefficients from
  // these simplified interfaces

  public void  setRoomSize (float roomSize) {
    // Maps 0..1 onto comb feedback 0.7..0.98. The default 0.7 gives 0.7 * 0.28 + 0.7 = 0.896.
    this.roomFeedback = (roomSize * 0.28f) + 0.7f;
    this.update();
  }
  public float getRoomSize () {
    // This is the inverse of setRoomSize, so 0.896 reads back as 0.7, up to float rounding.
    return (this.roomFeedback - 0.7f) / 0.28f;
  }

  // ---------------------------------------------------------------------------
  public void  setDamping (float value) {
    this.damping = value;
    this.update();
  }
  public float getDamping () {
    return this.damping;

  }
  // ---------------------------------------------------------------------------
  public void  setWet     (float value) {
    this.wet = value;
    this.update();
  }
  public float getWet     () {
    return this.wet;
  }
  // ---------------------------------------------------------------------------
  // Tells the Reverb to behave as frozen or free
  public void  setFreeze  (float value) {
    this.freeze = value;
    this.update();
  }
  public float getFreeze  () {
    // Any stored value reads back as 0 or 1, using the same 0.5 threshold as update().
    return (this.freeze >= 0.5f) ? 1f : 0f;
  }

  // ------------------------------------------------------------------------

  private class AllPassFilter {
    float [] buffer;
    int bufferSize;
    int index;
    float feedback = allPassFeedback;

    float process(float input) {
      // The slot read here was written bufferSize calls ago, so the delay equals the array length.
      float bufferOut = this.buffer[this.index];
      float output = -input + bufferOut;
      this.buffer[this.index] = input + (bufferOut*this.feedback);
      // Increment position
      if (++this.index >= this.bufferSize)
        this.index = 0;
      return output;
    }
    void setBuffer( float[] value ) {
      this.buffer = value;
      this.bufferSize = value.length;
    }
    void clear () {
      Arrays.fill(this.buffer, 0f);
    }

  }

  private class CombFilter {
    float feedback;
    float filterStore;
    float damp1;
    float damp2;
    float [] buffer;
    int bufferSize;
    int index;

    float process(float input) {
      float output = this.buffer[this.index];
      // damp1 weights the previous store and damp2 the sample leaving the delay line. Damping 0.7
      // gives weights 0.7 and 0.3.
      this.filterStore = (output * this.damp2) + (this.filterStore * this.damp1);
      this.buffer[this.index] = input + (this.filterStore * this.feedback);
      // Increment position
      if (++this.index >= this.bufferSize)
        this.index = 0;
      return output;
    }
    void setBuffer(float[] value) {
      this.buffer = value;
      this.bufferSize = value.length;
    }
    void setDamp(float value) {
      this.damp1 = value;
      // damp1 + damp2 is always 1, so the store is a weighted average of its two terms.
      this.damp2 = 1 - value;
    }
    void clear() {
      Arrays.fill(this.buffer, 0f);
    }

  }

}
