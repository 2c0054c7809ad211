#include <jni.h>
#include <mutex>
#include <vector>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

// The Java class has no field for a native pointer, so each Java object finds its own processor
// through a weak reference. The processor of a collected object is replaced by a new one.
static std::mutex lock;
static std::vector<std::pair<jweak, SoundTouch *>> table;

static SoundTouch *get(JNIEnv *env, jobject self)
{
    std::lock_guard<std::mutex> guard(lock);
    for (auto &e : table)
        if (env->IsSameObject(e.first, self)) return e.second;
    for (auto &e : table)
        if (env->IsSameObject(e.first, NULL)) {
            env->DeleteWeakGlobalRef(e.first);
            delete e.second;
            e = {env->NewWeakGlobalRef(self), new SoundTouch()};
            return e.second;
        }
    table.push_back({env->NewWeakGlobalRef(self), new SoundTouch()});
    return table.back().second;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_setChannels(JNIEnv *env,
        jobject self, jint numChannels)
{
    get(env, self)->setChannels(numChannels);
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_setRate(JNIEnv *env,
        jobject self, jfloat newRate)
{
    get(env, self)->setRate(newRate);
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_setTempo(JNIEnv *env,
        jobject self, jfloat newTempo)
{
    get(env, self)->setTempo(newTempo);
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_setSampleRate(JNIEnv *env,
        jobject self, jint newSampleRate)
{
    get(env, self)->setSampleRate(newSampleRate);
}

// numSamples counts frames; the library works in float samples.
JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_putSamples(JNIEnv *env,
        jobject self, jshortArray samples, jint numSamples)
{
    SoundTouch *st = get(env, self);
    int n = numSamples * st->numChannels();
    std::vector<jshort> in(n);
    std::vector<SAMPLETYPE> buf(n);
    env->GetShortArrayRegion(samples, 0, n, in.data());
    for (int i = 0; i < n; i++) buf[i] = in[i] / 32768.0f;
    st->putSamples(buf.data(), numSamples);
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_flush(JNIEnv *env,
        jobject self)
{
    get(env, self)->flush();
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_SoundTouch_clear(JNIEnv *env,
        jobject self)
{
    get(env, self)->clear();
}

// Returns the frames written to output, at most maxSamples; 0 when nothing is ready.
JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_SoundTouch_receiveSamples(JNIEnv *env,
        jobject self, jshortArray output, jint maxSamples)
{
    SoundTouch *st = get(env, self);
    std::vector<SAMPLETYPE> buf(maxSamples * st->numChannels());
    int got = st->receiveSamples(buf.data(), maxSamples);
    int n = got * st->numChannels();
    std::vector<jshort> out(n);
    for (int i = 0; i < n; i++) {
        float v = buf[i] * 32768.0f;
        out[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (jshort) v;
    }
    env->SetShortArrayRegion(output, 0, n, out.data());
    return got;
}

}
