package com.melmetor.browser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * An immutable set of files under one cbn-assets:// mount, one of them the HTML entry, as
 * AssetResolver read them. The native view serves them under their cbn-assets:// addresses.
 *
 * <p>createAssets receives the mount and the entry's path, then types, paths and values in one
 * order, the entry first: each file's MIME type, its path below the mount and its bytes.
 */
public final class AssetDocument {

    private final String mount;
    private final String entry;
    private final Map<String, byte[]> files;

    AssetDocument(String mount, String entry, Map<String, byte[]> files) {
        this.mount = mount;
        this.entry = entry;
        this.files = Collections.unmodifiableMap(new LinkedHashMap<>(files));
    }

    /** Creates a software view of this document; 0 when the native side refuses. */
    long create(int width, int height) {
        return create(width, height, false);
    }

    /** Creates a view of this document, through the GPU bridge when gpu is set; 0 on failure. */
    long create(int width, int height, boolean gpu) {
        String[] paths = files.keySet().toArray(String[]::new);
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            types[i] = AssetResolver.mime(paths[i]);
        }
        byte[][] values = files.values().toArray(byte[][]::new);
        return gpu
                ? NativeGpuBridge.createAssets(width, height, mount, entry, types, paths, values)
                : NativeBridge.createAssets(width, height, mount, entry, types, paths, values);
    }

    /** A copy whose entry HTML is transform's result; exceptions from transform pass through. */
    public AssetDocument transformEntry(Function<String, String> transform) {
        String html = transform.apply(new String(files.get(entry), StandardCharsets.UTF_8));
        LinkedHashMap<String, byte[]> copy = new LinkedHashMap<>(files);
        copy.put(entry, html.getBytes(StandardCharsets.UTF_8));
        return new AssetDocument(mount, entry, copy);
    }
}
