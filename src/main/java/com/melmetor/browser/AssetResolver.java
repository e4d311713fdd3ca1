package com.melmetor.browser;

import com.melmetor.core.AssetUri;
import com.melmetor.core.ClasspathAssets;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Reads the files of one cbn-assets:// mount into an AssetDocument. Each path is asked of the
 * primary source first, then of the fallbacks in order; the first source that has it wins.
 */
public final class AssetResolver {

    /** Opens one asset by its path below the mount; null when this source does not have it. */
    @FunctionalInterface
    public interface Source {
        InputStream open(String path) throws IOException;
    }

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html"),
            Map.entry("css", "text/css"),
            Map.entry("js", "text/javascript"),
            Map.entry("json", "application/json"),
            Map.entry("txt", "text/plain"),
            Map.entry("wgsl", "text/wgsl"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("webp", "image/webp"),
            Map.entry("woff", "font/woff"),
            Map.entry("woff2", "font/woff2"),
            Map.entry("ttf", "font/ttf")
    );

    private final String mount;
    private final Source primary;
    private final List<Source> fallbacks;

    public AssetResolver(String mount, Source primary, List<Source> fallbacks) {
        this.mount = Objects.requireNonNull(mount);
        this.primary = Objects.requireNonNull(primary);
        this.fallbacks = List.copyOf(fallbacks);
    }

    /** A source reading owner's class path resources named prefix + path. */
    public static Source classpath(Class<?> owner, String prefix) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(prefix);
        return path -> owner.getResourceAsStream(prefix + path);
    }

    /** The MIME type served for path, chosen by its extension; other types are refused. */
    public static String mime(String path) {
        int dot = path.lastIndexOf('.');
        String type = dot < 0 || dot < path.lastIndexOf('/') ? null
                : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Unsupported CBN asset type: " + path);
        }
        return type;
    }

    /**
     * Reads the HTML entry and its dependencies, all under this resolver's mount. A dependency
     * named twice, or naming the entry, is read once.
     */
    public AssetDocument document(String entryUri, List<String> dependencies) throws IOException {
        AssetUri entry = uri(entryUri);
        if (!mime(entry.path()).equals("text/html")) {
            throw new IllegalArgumentException("CBN entry must be HTML");
        }
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        files.put(entry.path(), read(entry.path()));
        for (String dependency : dependencies) {
            AssetUri uri = uri(dependency);
            mime(uri.path());
            if (!files.containsKey(uri.path())) {
                files.put(uri.path(), read(uri.path()));
            }
        }
        return new AssetDocument(mount, entry.path(), files);
    }

    private AssetUri uri(String text) {
        AssetUri uri = AssetUri.parse(text);
        if (!uri.mount().equals(mount)) {
            throw new IllegalArgumentException("CBN asset outside mount " + mount + ": " + text);
        }
        return uri;
    }

    private byte[] read(String path) throws IOException {
        InputStream in = primary.open(path);
        for (int i = 0; in == null && i < fallbacks.size(); i++) {
            in = fallbacks.get(i).open(path);
        }
        if (in == null) {
            throw new IOException("CBN asset not found: cbn-assets://" + mount + "/" + path);
        }
        try (InputStream stream = in) {
            // One byte past the limit tells an oversized asset without reading all of it.
            byte[] data = stream.readNBytes(ClasspathAssets.MAX_ASSET_BYTES + 1);
            if (data.length > ClasspathAssets.MAX_ASSET_BYTES) {
                throw new IOException("CBN asset exceeds size limit: " + path);
            }
            return data;
        }
    }
}
