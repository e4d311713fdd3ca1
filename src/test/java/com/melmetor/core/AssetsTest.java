/*
 * Checks that asset URIs round-trip, resolve to classpath resources and are read under a byte cap,
 * and that malformed URIs are refused.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetsTest {
    @Test
    void assetUrisNameClasspathResourcesWithinTheSizeLimit(@TempDir Path root) throws IOException {
        var uri = AssetUri.parse("cbn-assets://my_mod/ui/main.html");
        assertEquals("cbn-assets://my_mod/ui/main.html", uri.toString());
        var key = new AssetKey(uri.mount(), uri.path());
        // Mount my_mod with path ui/main.html is looked up under assets/my_mod/cbn/ui, so the
        // files are written there.
        Path folder = Files.createDirectories(root.resolve("assets/my_mod/cbn/ui"));
        Files.writeString(folder.resolve("main.html"), "<p>hi</p>");
        Files.write(folder.resolve("limit.bin"), new byte[ClasspathAssets.MAX_ASSET_BYTES]);
        // One file exactly at MAX_ASSET_BYTES and one a byte over fix the cap as inclusive: the
        // first reads whole, the second throws.
        Files.write(folder.resolve("over.bin"), new byte[ClasspathAssets.MAX_ASSET_BYTES + 1]);
        // A null parent limits lookups to the temp root, so nothing else on the test classpath can
        // answer.
        try (var loader = new URLClassLoader(new URL[] {root.toUri().toURL()}, null)) {
            var assets = new ClasspathAssets(loader);
            assertEquals("<p>hi</p>", new String(assets.read(key)));
            assertEquals(ClasspathAssets.MAX_ASSET_BYTES, assets.read(new AssetKey("my_mod", "ui/limit.bin")).length);
            assertThrows(IOException.class, () -> assets.read(new AssetKey("my_mod", "ui/over.bin")));
            assertThrows(IOException.class, () -> assets.read(new AssetKey("my_mod", "ui/absent.html")));
        }
    }

    @Test
    void refusesUrisOutsideTheirMount() {
        // Each entry breaks one rule: another scheme, an empty mount, no path, an uppercase mount,
        // a dot-dot or dot segment, a trailing slash, an empty segment, a space, or a
        // 513-character path.
        for (String uri : List.of("https://my_mod/a", "cbn-assets:///a", "cbn-assets://my_mod", "cbn-assets://My/a",
                "cbn-assets://m/a/../b", "cbn-assets://m/./a", "cbn-assets://m/a/", "cbn-assets://m/a//b", "cbn-assets://m/a b",
                "cbn-assets://m/" + "a".repeat(513)))
            assertThrows(IllegalArgumentException.class, () -> AssetUri.parse(uri), uri);
    }
}
