#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <fluidsynth.h>

#define SAMPLE_RATE 44100
/* A loaded sample plays at its own pitch on key 84, the key the asset list previews it with. */
#define SAMPLE_ROOT_KEY 84

/* A handle is a Synth. Handle 0 (an instrument that never loaded) makes every call do nothing. */
typedef struct {
    fluid_settings_t *settings;
    fluid_synth_t *synth;
    int font;               /* id of the loaded font, 0 for none */
    fluid_sample_t *sample; /* the sample loadSample plays, freed after the synth */
    short *stereo;          /* fillBuffer's render buffer */
    int stereoFrames;
} Synth;

#define SYNTH(h) ((Synth *) (intptr_t) (h))
#define OPEN(s) ((s) != NULL && (s)->synth != NULL)

/* loadSample's font: one preset on every bank and program, which plays the sample on each key. */
static const char *sample_font_name(fluid_sfont_t *sfont) { return "sample"; }
static const char *sample_preset_name(fluid_preset_t *preset) { return "sample"; }
static int sample_preset_zero(fluid_preset_t *preset) { return 0; }

static fluid_preset_t *sample_font_preset(fluid_sfont_t *sfont, int bank, int prenum)
{
    return fluid_sfont_get_data(sfont);
}

static int sample_font_free(fluid_sfont_t *sfont)
{
    delete_fluid_preset(fluid_sfont_get_data(sfont));
    return delete_fluid_sfont(sfont);
}

static int sample_noteon(fluid_preset_t *preset, fluid_synth_t *synth, int chan, int key, int vel)
{
    fluid_voice_t *voice = fluid_synth_alloc_voice(synth, fluid_preset_get_data(preset), chan, key, vel);
    if (voice == NULL) return FLUID_FAILED;
    fluid_synth_start_voice(synth, voice);
    return FLUID_OK;
}

JNIEXPORT jlong JNICALL Java_com_tormero_midimaker_engine_FluidSynth_malloc(JNIEnv *env, jclass cls)
{
    Synth *s = calloc(1, sizeof(Synth));
    s->settings = new_fluid_settings();
    fluid_settings_setnum(s->settings, "synth.sample-rate", SAMPLE_RATE);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_free(JNIEnv *env, jclass cls, jlong h)
{
    Synth *s = SYNTH(h);
    if (s == NULL) return;
    delete_fluid_settings(s->settings);
    free(s->stereo);
    free(s);
}

/* No audio driver: the Java pulls the audio with fillBuffer. */
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_open(JNIEnv *env, jclass cls, jlong h)
{
    Synth *s = SYNTH(h);
    if (s != NULL && s->synth == NULL) s->synth = new_fluid_synth(s->settings);
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_close(JNIEnv *env, jclass cls, jlong h)
{
    Synth *s = SYNTH(h);
    if (!OPEN(s)) return;
    delete_fluid_synth(s->synth);
    s->synth = NULL;
    s->font = 0;
    if (s->sample != NULL) delete_fluid_sample(s->sample);
    s->sample = NULL;
}

/* Returns 1 when the font loaded (its first preset then plays on channel 0), else 0. */
JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_FluidSynth_loadFont(JNIEnv *env, jclass cls,
        jlong h, jstring pathName)
{
    Synth *s = SYNTH(h);
    if (!OPEN(s)) return 0;
    const char *path = (*env)->GetStringUTFChars(env, pathName, NULL);
    int id = fluid_synth_sfload(s->synth, path, 1);
    (*env)->ReleaseStringUTFChars(env, pathName, path);
    if (id == FLUID_FAILED) return 0;
    s->font = id;
    fluid_sfont_t *sfont = fluid_synth_get_sfont_by_id(s->synth, id);
    fluid_sfont_iteration_start(sfont);
    fluid_preset_t *first = fluid_sfont_iteration_next(sfont);
    if (first != NULL)
        fluid_synth_program_select(s->synth, 0, id, fluid_preset_get_banknum(first), fluid_preset_get_num(first));
    return 1;
}

/* Unloads the font or the sample's font; the sample data itself lives until close. */
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_unloadFont(JNIEnv *env, jclass cls, jlong h)
{
    Synth *s = SYNTH(h);
    if (!OPEN(s) || s->font == 0) return;
    fluid_synth_sfunload(s->synth, s->font, 1);
    s->font = 0;
}

/* True when the handle is an open synth, which loadFont can reuse. */
JNIEXPORT jboolean JNICALL Java_com_tormero_midimaker_engine_FluidSynth_isLoaded(JNIEnv *env, jclass cls, jlong h)
{
    return OPEN(SYNTH(h));
}

/* Takes raw 16-bit mono samples at 44100 Hz as an instrument on channel 0, played once per note
   (no loop) and transposed by key. Returns 1 on success, else 0. */
JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_FluidSynth_loadSample(JNIEnv *env, jclass cls,
        jlong h, jshortArray data)
{
    Synth *s = SYNTH(h);
    if (!OPEN(s)) return 0;
    jsize n = (*env)->GetArrayLength(env, data);
    fluid_sample_t *sample = new_fluid_sample();
    jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    int ok = fluid_sample_set_sound_data(sample, pcm, NULL, n, SAMPLE_RATE, 1) == FLUID_OK;
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    if (!ok) {
        delete_fluid_sample(sample);
        return 0;
    }
    fluid_sample_set_pitch(sample, SAMPLE_ROOT_KEY, 0);
    fluid_sfont_t *sfont = new_fluid_sfont(sample_font_name, sample_font_preset, NULL, NULL, sample_font_free);
    fluid_preset_t *preset = new_fluid_preset(sfont, sample_preset_name, sample_preset_zero,
            sample_preset_zero, sample_noteon, delete_fluid_preset);
    fluid_preset_set_data(preset, sample);
    fluid_sfont_set_data(sfont, preset);
    s->sample = sample;
    s->font = fluid_synth_add_sfont(s->synth, sfont);
    fluid_synth_program_select(s->synth, 0, s->font, 0, 0);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_FluidSynth_noteOn(JNIEnv *env, jclass cls,
        jlong h, jint channel, jint key, jint velocity)
{
    Synth *s = SYNTH(h);
    return OPEN(s) && fluid_synth_noteon(s->synth, channel, key, velocity) == FLUID_OK;
}

JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_FluidSynth_noteOff(JNIEnv *env, jclass cls,
        jlong h, jint channel, jint key)
{
    Synth *s = SYNTH(h);
    return OPEN(s) && fluid_synth_noteoff(s->synth, channel, key) == FLUID_OK;
}

JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_FluidSynth_allNotesOff(JNIEnv *env, jclass cls,
        jlong h, jint channel)
{
    Synth *s = SYNTH(h);
    return OPEN(s) && fluid_synth_all_notes_off(s->synth, channel) == FLUID_OK;
}

/* offset is the bend range of channel 0 in semitones. */
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_pitchBendRange(JNIEnv *env, jclass cls,
        jlong h, jint offset)
{
    Synth *s = SYNTH(h);
    if (OPEN(s)) fluid_synth_pitch_wheel_sens(s->synth, 0, offset);
}

/* pitch is 0..16384 with 8192 the centre; the top value is taken as 16383. */
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_pitchBend(JNIEnv *env, jclass cls,
        jlong h, jint pitch)
{
    Synth *s = SYNTH(h);
    if (OPEN(s)) fluid_synth_pitch_bend(s->synth, 0, pitch > 16383 ? 16383 : pitch < 0 ? 0 : pitch);
}

/* Renders len frames and writes them to buf as mono 16-bit, the mean of left and right. */
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_FluidSynth_fillBuffer(JNIEnv *env, jclass cls,
        jlong h, jshortArray buf, jint len)
{
    Synth *s = SYNTH(h);
    if (!OPEN(s)) return;
    if (s->stereoFrames < len) {
        s->stereo = realloc(s->stereo, len * 2 * sizeof(short));
        s->stereoFrames = len;
    }
    fluid_synth_write_s16(s->synth, len, s->stereo, 0, 2, s->stereo, 1, 2);
    jshort *out = (*env)->GetShortArrayElements(env, buf, NULL);
    for (int i = 0; i < len; i++) out[i] = (s->stereo[2 * i] + s->stereo[2 * i + 1]) / 2;
    (*env)->ReleaseShortArrayElements(env, buf, out, 0);
}
