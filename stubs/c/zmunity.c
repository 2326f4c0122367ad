/*
 * Stand-in for the engine file-hook library libzmunity.so (Unity build). No engine reads files
 * here: the init, hook and logging calls record nothing, getVisitedFiles returns "",
 * isLoadX86LibNeeded returns false, and HoudiniBridge.doLoadNativeLibrary dlopen()s the path it
 * is given.
 */
#include <jni.h>
#include <dlfcn.h>

#define REDIRECTOR(name) Java_com_galtenor_kxqp_sdk_bwbx_UnityAssetRedirector_##name

JNIEXPORT void JNICALL REDIRECTOR(nativeInit)(JNIEnv *env, jclass cls, jclass www, jstring apk, jstring path, jboolean record) {}

JNIEXPORT jboolean JNICALL REDIRECTOR(isLoadX86LibNeeded)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL REDIRECTOR(nativeInitHoudini)(JNIEnv *env, jclass cls, jclass www, jstring apk, jstring path, jboolean record) {}

JNIEXPORT void JNICALL REDIRECTOR(startLogging)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL REDIRECTOR(stopLogging)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL REDIRECTOR(nativeAMRHook)(JNIEnv *env, jclass cls, jobject method) {}

JNIEXPORT void JNICALL REDIRECTOR(nativeAMRHookHoudini)(JNIEnv *env, jclass cls, jobject method) {}

JNIEXPORT jstring JNICALL REDIRECTOR(getVisitedFiles)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_sdk_bwbx_HoudiniBridge_doLoadNativeLibrary(JNIEnv *env, jclass cls, jstring libPath) {
    const char *path = (*env)->GetStringUTFChars(env, libPath, NULL);
    void *handle = dlopen(path, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, libPath, path);
    if (handle == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), dlerror());
    }
}
