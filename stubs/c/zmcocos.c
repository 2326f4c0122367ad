/*
 * Stand-in for the engine file-hook library libzmcocos.so (Cocos build). No engine reads files
 * here: nativeInit records nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_sdk_bwbx_CocosRedirector_nativeInit(JNIEnv *env, jclass cls, jstring packageCodePath) {}
