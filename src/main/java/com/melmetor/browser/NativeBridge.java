/*
 * Declares the JNI entry points of the software browser view: boot, creation from raw input or
 * mounted assets, and per-view calls for sizing, rendering, pixel readback, input, focus,
 * visibility, script evaluation and texture uploads. Every call except boot, create, createAssets
 * and mountedAssetBytes takes a long handle, the type that create and createAssets return.
 */
package com.melmetor.browser;

import java.nio.ByteBuffer;

final class NativeBridge {
    static native void boot(byte[] root, byte[] cache);
    static native long create(int width, int height, byte[] trustedInput);
    static native long createAssets(
        int width,
        int height,
        String mount,
        String entry,
        String[] types,
        String[] paths,
        byte[][] values);
    static native void destroy(long handle);
    static native void resize(long handle, int width, int height, double scale);
    static native boolean render(long handle, boolean force);
    /**
     * Copies pixels into target. force and premultiplied are passed through to native code.
     */
    static native long read(long handle, ByteBuffer target,
                            boolean force, boolean premultiplied);
    static native void update(long handle);
    static native boolean documentReady(long handle);
    static native long mountedAssetBytes();

    /**
     * Script and result cross as byte arrays, so callers handle string encoding.
     */
    static native byte[] evaluate(long handle, byte[] script);
    static native void mouse(long handle, int kind, int x, int y, int buttons);
    static native void key(long handle, int kind, int code, int modifiers,
                           byte[] text);
    static native void scroll(long handle, int dx, int dy);
    static native void focus(long handle, boolean focused);
    static native void hidden(long handle, boolean hidden);
    /**
     * Uploads width by height RGBA pixels from rgba into the texture slot whose UTF-8 name is
     * slot.
     */
    static native boolean pixels(long handle, byte[] slot,
                                 ByteBuffer rgba, int width,
                                 int height);
}
