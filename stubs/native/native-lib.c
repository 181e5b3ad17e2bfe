/*
 * Stand-in for the app's JNI library "native-lib", whose real source is not part of this tree.
 * The real library returns, as hex, secrets that the app keeps hidden (API key, upload and
 * device secrets, zip password). This stand-in exports the same functions and returns an
 * empty hex string from each; the web platform stand-in accepts the empty values.
 * Built on this machine by build-tools/prepare.sh with gcc and the JDK's JNI headers.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_tallelor_itemtracker_crowd_CrowdClient_invokeCrowdClientStringFromJni(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_tallelor_utility_security_SecurityUtils_invokeSpotStringFromJni(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_tallelor_utility_feedback_TrackrShakeDelegate_invokeZipStringFromJni(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "");
}
