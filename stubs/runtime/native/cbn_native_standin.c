/*
 * Stands in for cbn_native.dll, the JNI wrapper of the native browser library (Ultralight) that
 * NativeRuntime loads. Each export of com.melmetor.browser.NativeBridge forwards to the static
 * method of the same name and signature in the Java stand-in engine standin.runtime.NativeEngine
 * (stubs/runtime/java); a Java exception it throws stays pending and reaches the caller.
 * The build compiles this file with gcc into a shared object under the wrapper's file name.
 * Built with -DCBN_GPU the same file becomes cbn_native_gpu.dll, which also exports
 * NativeGpuBridge's functions (the section at the end).
 */
#include <jni.h>

#define EXPORT(type, name) JNIEXPORT type JNICALL Java_com_melmetor_browser_NativeBridge_##name

static jclass engine, gpu;
/* The engine class the exports below forward to (redefined for NativeGpuBridge's section). */
#define ENGINE engine
#define ENGINE_CLASS "standin/runtime/NativeEngine"

/* Finds the engine method once per export; false leaves the lookup's exception pending. */
static jboolean find(JNIEnv *env, jclass *owner, const char *type, jmethodID *method, const char *name,
        const char *signature) {
    if (!*owner) {
        jclass local = (*env)->FindClass(env, type);
        if (!local) return JNI_FALSE;
        *owner = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    if (!*method) *method = (*env)->GetStaticMethodID(env, *owner, name, signature);
    return *method != NULL;
}

#define CALL(kind, name, signature, ...) \
    static jmethodID method; \
    return find(env, &ENGINE, ENGINE_CLASS, &method, name, signature) \
        ? (*env)->CallStatic##kind##Method(env, ENGINE, method, ##__VA_ARGS__) : 0
#define CALL_VOID(name, signature, ...) \
    static jmethodID method; \
    if (find(env, &ENGINE, ENGINE_CLASS, &method, name, signature)) \
        (*env)->CallStaticVoidMethod(env, ENGINE, method, ##__VA_ARGS__)

EXPORT(void, boot)(JNIEnv *env, jclass c, jbyteArray root, jbyteArray cache) {
    CALL_VOID("boot", "([B[B)V", root, cache);
}
EXPORT(jlong, create)(JNIEnv *env, jclass c, jint width, jint height, jbyteArray html) {
    CALL(Long, "create", "(II[B)J", width, height, html);
}
EXPORT(jlong, createAssets)(JNIEnv *env, jclass c, jint width, jint height, jstring mount,
        jstring entry, jobjectArray types, jobjectArray paths, jobjectArray values) {
    CALL(Long, "createAssets",
        "(IILjava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[[B)J",
        width, height, mount, entry, types, paths, values);
}
EXPORT(void, destroy)(JNIEnv *env, jclass c, jlong handle) {
    CALL_VOID("destroy", "(J)V", handle);
}
EXPORT(void, resize)(JNIEnv *env, jclass c, jlong handle, jint width, jint height, jdouble scale) {
    CALL_VOID("resize", "(JIID)V", handle, width, height, scale);
}
EXPORT(jboolean, render)(JNIEnv *env, jclass c, jlong handle, jboolean force) {
    CALL(Boolean, "render", "(JZ)Z", handle, force);
}
EXPORT(jlong, read)(JNIEnv *env, jclass c, jlong handle, jobject target, jboolean force,
        jboolean premultiplied) {
    CALL(Long, "read", "(JLjava/nio/ByteBuffer;ZZ)J", handle, target, force, premultiplied);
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
EXPORT(jboolean, pixels)(JNIEnv *env, jclass c, jlong handle, jbyteArray slot,
        jobject rgba, jint width, jint height) {
    CALL(Boolean, "pixels", "(J[BLjava/nio/ByteBuffer;II)Z", handle, slot, rgba,
        width, height);
}

#ifdef CBN_GPU
/* NativeGpuBridge's exports (Java_com_melmetor_browser_NativeGpuBridge_*), forwarded the same way
 * to standin.runtime.GpuEngine. */
#undef EXPORT
#undef ENGINE
#undef ENGINE_CLASS
#define EXPORT(type, name) JNIEXPORT type JNICALL Java_com_melmetor_browser_NativeGpuBridge_##name
#define ENGINE gpu
#define ENGINE_CLASS "standin/runtime/GpuEngine"

EXPORT(jint, abi)(JNIEnv *env, jclass c) {
    CALL(Int, "abi", "()I");
}
EXPORT(void, prepare)(JNIEnv *env, jclass c, jbyteArray shaders, jbyteArray compiler, jbyteArray bootstrap) {
    CALL_VOID("prepare", "([B[B[B)V", shaders, compiler, bootstrap);
}
EXPORT(void, prepareWithCompiler)(JNIEnv *env, jclass c, jbyteArray shaders, jbyteArray compiler,
        jbyteArray bootstrap, jbyteArray modern) {
    CALL_VOID("prepareWithCompiler", "([B[B[B[B)V", shaders, compiler, bootstrap, modern);
}
EXPORT(void, prepareModules)(JNIEnv *env, jclass c, jbyteArray shaders, jbyteArray compiler,
        jbyteArray canvas, jbyteArray lifetime, jbyteArray modern) {
    CALL_VOID("prepareModules", "([B[B[B[B[B)V", shaders, compiler, canvas, lifetime, modern);
}
EXPORT(jlong, create)(JNIEnv *env, jclass c, jint width, jint height, jbyteArray html) {
    CALL(Long, "create", "(II[B)J", width, height, html);
}
EXPORT(jlong, createAssets)(JNIEnv *env, jclass c, jint width, jint height, jstring mount,
        jstring entry, jobjectArray types, jobjectArray paths, jobjectArray values) {
    CALL(Long, "createAssets",
        "(IILjava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[[B)J",
        width, height, mount, entry, types, paths, values);
}
EXPORT(jboolean, tick)(JNIEnv *env, jclass c, jlong handle) {
    CALL(Boolean, "tick", "(J)Z", handle);
}
EXPORT(jboolean, tryDestroy)(JNIEnv *env, jclass c, jlong handle) {
    CALL(Boolean, "tryDestroy", "(J)Z", handle);
}
EXPORT(jboolean, fallbackReady)(JNIEnv *env, jclass c) {
    CALL(Boolean, "fallbackReady", "()Z");
}
EXPORT(void, canvasComposition)(JNIEnv *env, jclass c, jboolean extended) {
    CALL_VOID("canvasComposition", "(Z)V", extended);
}
EXPORT(void, selectNativeOutput)(JNIEnv *env, jclass c, jboolean allowHdr) {
    CALL_VOID("selectNativeOutput", "(Z)V", allowHdr);
}
EXPORT(jlongArray, observeNativeOutput)(JNIEnv *env, jclass c, jboolean refreshDisplay) {
    CALL(Object, "observeNativeOutput", "(Z)[J", refreshDisplay);
}
EXPORT(jlongArray, nativeOutputState)(JNIEnv *env, jclass c) {
    CALL(Object, "nativeOutputState", "()[J");
}
EXPORT(jboolean, presentNativeOutput)(JNIEnv *env, jclass c) {
    CALL(Boolean, "presentNativeOutput", "()Z");
}
EXPORT(void, nativeOutputVisible)(JNIEnv *env, jclass c, jboolean visible) {
    CALL_VOID("nativeOutputVisible", "(Z)V", visible);
}
EXPORT(void, closeNativeOutput)(JNIEnv *env, jclass c) {
    CALL_VOID("closeNativeOutput", "()V");
}
EXPORT(jlongArray, claim)(JNIEnv *env, jclass c) {
    CALL(Object, "claim", "()[J");
}
EXPORT(jboolean, replaceRetained)(JNIEnv *env, jclass c, jlong session, jlong id, jlong generation,
        jlongArray fields) {
    CALL(Boolean, "replaceRetained", "(JJJ[J)Z", session, id, generation, fields);
}
EXPORT(void, returned)(JNIEnv *env, jclass c, jlong session, jlong id, jlong generation) {
    CALL_VOID("returned", "(JJJ)V", session, id, generation);
}
EXPORT(jbyteArray, status)(JNIEnv *env, jclass c) {
    CALL(Object, "status", "()[B");
}
EXPORT(void, shutdown)(JNIEnv *env, jclass c) {
    CALL_VOID("shutdown", "()V");
}
#endif
