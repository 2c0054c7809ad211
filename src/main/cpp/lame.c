#include <jni.h>
#include <lame/lame.h>

/* One encoder for the process, as the Java class is static. */
static lame_global_flags *lame;

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_Lame_setup(JNIEnv *env, jclass cls,
        jint inSampleRate, jint inChannels, jint outSampleRate, jint outBitrateKbps, jint mode)
{
    /* The caller passes the input sample rate as the first argument. */
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, inChannels);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrateKbps);
    lame_set_mode(lame, (MPEG_mode) mode);
    /* The stream is written as it comes, so no header frame is left to fill in at the end. */
    lame_set_bWriteVbrTag(lame, 0);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_Lame_encodeInterleaved(JNIEnv *env,
        jclass cls, jshortArray pcm, jint samplesPerChannel, jbyteArray mp3buffer)
{
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buffer, NULL);
    int n = lame_encode_buffer_interleaved(lame, in, samplesPerChannel, (unsigned char *) out,
            (*env)->GetArrayLength(env, mp3buffer));
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buffer, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_tormero_midimaker_engine_Lame_flush(JNIEnv *env, jclass cls,
        jbyteArray mp3buffer)
{
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buffer, NULL);
    int n = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buffer));
    (*env)->ReleaseByteArrayElements(env, mp3buffer, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_tormero_midimaker_engine_Lame_close(JNIEnv *env, jclass cls)
{
    lame_close(lame);
    lame = NULL;
}
