/*
 * Declares the JNI entry points of the native GPU producer: preparation, view creation, ticking
 * and destruction, native output control, and leasing of front surfaces. GpuFrontLease calls abi,
 * claim, replaceRetained and returned, and accepts only ABI 2; GpuBrowser calls status.
 */
package com.melmetor.browser;

final class NativeGpuBridge {
    private NativeGpuBridge() {}
    static native int abi();
    static native void prepare(byte[] shaders, byte[] compiler, byte[] bootstrap);
    static native void prepareWithCompiler(
        byte[] shaders, byte[] compiler, byte[] bootstrap, byte[] modern);
    static native void prepareModules(
        byte[] shaders, byte[] compiler, byte[] canvas,
        byte[] lifetime, byte[] modern);
    static native long create(int width, int height, byte[] trustedInput);
    static native long createAssets(int width, int height, String mount,
                                    String entry, String[] types, String[] paths,
                                    byte[][] values);
    static native boolean tick(long handle);
    static native boolean tryDestroy(long handle);

    static native boolean fallbackReady();
    static native void canvasComposition(boolean extended);
    static native void selectNativeOutput(boolean allowHdr);
    static native long[] observeNativeOutput(boolean refreshDisplay);
    static native long[] nativeOutputState();
    static native boolean presentNativeOutput();
    static native void nativeOutputVisible(boolean visible);
    static native void closeNativeOutput();
    /**
     * GpuFrontLease treats null as no front available, and otherwise expects the six fields in the
     * order listed for replaceRetained.
     */
    static native long[] claim();

    /** Fields: session, front id, generation, texture, width, height. */
    static native boolean replaceRetained(long session, long id, long generation,
                                          long[] fields);
    /**
     * Takes the three identifying fields that claim or replaceRetained supplied.
     */
    static native void returned(long session, long id, long generation);
    /**
     * GpuBrowser.nativeStatus decodes these bytes as UTF-8.
     */
    static native byte[] status();
    static native void shutdown();
}
