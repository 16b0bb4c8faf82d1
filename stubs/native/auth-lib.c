/*
 * Stand-in for the native auth-lib that PodAuthenticator loads: the arithmetic of the device
 * handshake (challenge in, answer out). It is no licence and holds no key. The stand-in pods
 * (stubs/src/device/java/standin/StandInPod.kt) compute the same answer for their challenge.
 */
#include <jni.h>

static jint answer(jint version, jint category, jint input) {
    unsigned int x = (unsigned int) input * 1103515245u + 12345u;
    return (jint) (x ^ (((unsigned int) version << 8) | (unsigned int) category));
}

JNIEXPORT jint JNICALL Java_app_pivo_android_podsdk_auth_PodAuthenticator_getAuthAnswer(
        JNIEnv *env, jobject self, jint version, jint category, jint input) {
    return answer(version, category, input);
}

JNIEXPORT jboolean JNICALL Java_app_pivo_android_podsdk_auth_PodAuthenticator_verifyAuthCode(
        JNIEnv *env, jobject self, jint version, jint category, jint input, jint given) {
    return answer(version, category, input) == given ? JNI_TRUE : JNI_FALSE;
}
