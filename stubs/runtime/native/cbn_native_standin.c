/*
 * Stands in for cbn_native.dll, the JNI wrapper of the native browser library (Ultralight) that
 * NativeRuntime loads. Each export of com.melmetor.browser.NativeBridge forwards to the static
 * method of the same name and signature in the Java stand-in engine standin.runtime.NativeEngine
 * (stubs/runtime/java); a Java exception it throws stays pending and reaches the caller.
 * The build compiles this file with gcc into a shared object under the wrapper's file name.
 * Built with -DCBN_GPU the same file is to become cbn_native_gpu.dll, which also exports
 * NativeGpuBridge's functions (the section at the end).
 */
#include <jni.h>

#define EXPORT(type, name) JNIEXPORT type JNICALL Java_com_melmetor_browser_NativeBridge_##name

static jclass engine;

/* Finds the engine method once per export; false leaves the lookup's exception pending. */
static jboolean find(JNIEnv *env, jmethodID *method, const char *name, const char *signature) {
    if (!engine) {
        jclass local = (*env)->FindClass(env, "standin/runtime/NativeEngine");
        if (!local) return JNI_FALSE;
        engine = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    if (!*method) *method = (*env)->GetStaticMethodID(env, engine, name, signature);
    return *method != NULL;
}

#define CALL(kind, name, signature, ...) \
    static jmethodID method; \
    return find(env, &method, name, signature) \
        ? (*env)->CallStatic##kind##Method(env, engine, method, ##__VA_ARGS__) : 0
#define CALL_VOID(name, signature, ...) \
    static jmethodID method; \
    if (find(env, &method, name, signature)) \
        (*env)->CallStaticVoidMethod(env, engine, method, ##__VA_ARGS__)

EXPORT(void, boot)(JNIEnv *env, jclass c, jbyteArray runtime, jbyteArray app) {
    CALL_VOID("boot", "([B[B)V", runtime, app);
}
EXPORT(jlong, create)(JNIEnv *env, jclass c, jint width, jint height, jbyteArray html) {
    CALL(Long, "create", "(II[B)J", width, height, html);
}
EXPORT(jlong, createAssets)(JNIEnv *env, jclass c, jint width, jint height, jstring directory,
        jstring registry, jobjectArray index, jobjectArray names, jobjectArray values) {
    CALL(Long, "createAssets",
        "(IILjava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[[B)J",
        width, height, directory, registry, index, names, values);
}
EXPORT(void, destroy)(JNIEnv *env, jclass c, jlong handle) {
    CALL_VOID("destroy", "(J)V", handle);
}
EXPORT(void, resize)(JNIEnv *env, jclass c, jlong handle, jint width, jint height, jdouble scale) {
    CALL_VOID("resize", "(JIID)V", handle, width, height, scale);
}
EXPORT(jboolean, render)(JNIEnv *env, jclass c, jlong handle, jboolean liveFrame) {
    CALL(Boolean, "render", "(JZ)Z", handle, liveFrame);
}
EXPORT(jlong, read)(JNIEnv *env, jclass c, jlong handle, jobject target, jboolean blocking,
        jboolean alpha) {
    CALL(Long, "read", "(JLjava/nio/ByteBuffer;ZZ)J", handle, target, blocking, alpha);
}
EXPORT(void, update)(JNIEnv *env, jclass c, jlong handle) {
    CALL_VOID("update", "(J)V", handle);
}
EXPORT(jboolean, documentReady)(JNIEnv *env, jclass c, jlong handle) {
    CALL(Boolean, "documentReady", "(J)Z", handle);
}
EXPORT(jlong, mountedAssetBytes)(JNIEnv *env, jclass c) {
    CALL(Long, "mountedAssetBytes", "()J");
}
EXPORT(jbyteArray, evaluate)(JNIEnv *env, jclass c, jlong handle, jbyteArray script) {
    CALL(Object, "evaluate", "(J[B)[B", handle, script);
}
EXPORT(void, mouse)(JNIEnv *env, jclass c, jlong handle, jint kind, jint x, jint y, jint buttons) {
    CALL_VOID("mouse", "(JIIII)V", handle, kind, x, y, buttons);
}
EXPORT(void, key)(JNIEnv *env, jclass c, jlong handle, jint kind, jint code, jint modifiers,
        jbyteArray text) {
    CALL_VOID("key", "(JIII[B)V", handle, kind, code, modifiers, text);
}
EXPORT(void, scroll)(JNIEnv *env, jclass c, jlong handle, jint dx, jint dy) {
    CALL_VOID("scroll", "(JII)V", handle, dx, dy);
}
EXPORT(void, focus)(JNIEnv *env, jclass c, jlong handle, jboolean focused) {
    CALL_VOID("focus", "(JZ)V", handle, focused);
}
EXPORT(void, hidden)(JNIEnv *env, jclass c, jlong handle, jboolean hidden) {
    CALL_VOID("hidden", "(JZ)V", handle, hidden);
}
EXPORT(jboolean, pixels)(JNIEnv *env, jclass c, jlong handle, jbyteArray markerAndMetrics,
        jobject pixels, jint metricOffset, jint pixelCapacity) {
    CALL(Boolean, "pixels", "(J[BLjava/nio/ByteBuffer;II)Z", handle, markerAndMetrics, pixels,
        metricOffset, pixelCapacity);
}

#ifdef CBN_GPU
/* NativeGpuBridge's exports (Java_com_melmetor_browser_NativeGpuBridge_*), forwarded the same way. */
#endif
