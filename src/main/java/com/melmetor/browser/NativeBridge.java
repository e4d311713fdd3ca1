package com.melmetor.browser;

import java.nio.ByteBuffer;

/**
 * Native entry points for the CPU-readback browser view. Handles are opaque longs returned by
 * create or createAssets.
 */
final class NativeBridge {
    static native void boot(byte[] runtime, byte[] app);
    static native long create(int width, int height, byte[] trustedInput);
    static native long createAssets(
        int width,
        int height,
        String directory,
        String registry,
        String[] index,
        String[] names,
        byte[][] values);
    static native void destroy(long handle);
    static native void resize(long handle, int width, int height, double scale);
    static native boolean render(long handle, boolean liveFrame);
    /**
     * Copies pixels into target. blocking and alpha are passed through to native code.
     */
    static native long read(long handle, ByteBuffer target,
                            boolean blocking, boolean alpha);
    static native void update(long handle);
    static native boolean documentReady(long handle);
    static native long mountedAssetBytes();

    static native byte[] evaluate(long handle, byte[] script);
    static native void mouse(long handle, int kind, int x, int y, int buttons);
    static native void key(long handle, int kind, int code, int modifiers,
                           byte[] text);
    static native void scroll(long handle, int dx, int dy);
    static native void focus(long handle, boolean focused);
    static native void hidden(long handle, boolean hidden);
    /**
     * Copies pixels into the buffer, limited to pixelCapacity bytes, and writes the marker and
     * metrics starting at metricOffset.
     */
    static native boolean pixels(long handle, byte[] markerAndMetrics,
                                 ByteBuffer pixels, int metricOffset,
                                 int pixelCapacity);
}
