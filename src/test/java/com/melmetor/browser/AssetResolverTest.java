/*
 * Checks how AssetResolver builds a page document from one mount name, a primary source and
 * ordered fallback sources. The tests cover loading an entry page from the classpath, the order in
 * which sources are asked for each asset, refusing other mounts and missing or oversized assets,
 * and choosing a MIME type by extension. The helper entry reads a document's entry HTML. The
 * helper files builds an in-memory source that records each lookup, so a test can assert the exact
 * sequence of requests.
 */
package com.melmetor.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.ClasspathAssets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AssetResolverTest {
    /**
     * Reads the entry HTML by passing transformEntry a lambda that returns its input unchanged.
     * The lambda stores the text in a one-element array as it goes, because it cannot assign a
     * local variable.
     */
    private static String entry(AssetDocument document) {
        String[] html = new String[1];
        document.transformEntry(text -> html[0] = text);
        return html[0];
    }

    /**
     * Each lookup is recorded as "name:path" before the map is consulted. A path the map lacks
     * returns null, which the resolver treats as not found in that source.
     */
    private static AssetResolver.Source files(String name, List<String> asked, Map<String, String> files) {
        return path -> {
            asked.add(name + ":" + path);
            String text = files.get(path);
            return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        };
    }

    @Test
    void bundledPageResolvesFromTheClasspathAsTheHudSmokeTestLoadsIt() throws IOException {
        var resolver = new AssetResolver("gpu-hud", AssetResolver.classpath(AssetResolverTest.class, "/assets/cbn/webgpu/"), List.of());
        var document = resolver.document("cbn-assets://gpu-hud/hud-smoke.html", List.of());
        assertTrue(entry(document).contains("id=\"bound\""));
        // transformEntry returns a new document; the assertion after the next one shows the
        // original keeps its unchanged HTML.
        var changed = document.transformEntry(html -> html.replace("</head>", "<script>1</script></head>"));
        assertTrue(entry(changed).contains("<script>1</script></head>"));
        assertFalse(entry(document).contains("<script>1</script>"));
    }

    @Test
    void sourcesAreAskedPrimaryFirstThenFallbacksInOrder() throws IOException {
        var asked = new ArrayList<String>();
        var resolver = new AssetResolver("ui", files("primary", asked, Map.of("main.html", "primary page")),
                List.of(files("first", asked, Map.of("main.html", "first page", "app.js", "first js")),
                        files("second", asked, Map.of("app.js", "second js", "style.css", "second css"))));
        var document = resolver.document("cbn-assets://ui/main.html",
                List.of("cbn-assets://ui/app.js", "cbn-assets://ui/style.css", "cbn-assets://ui/main.html"));
        // The entry comes from the primary source even though the first fallback also holds
        // main.html.
        assertEquals("primary page", entry(document));
        // Sources are asked in order only until one has the file: app.js stops at the first
        // fallback, and style.css reaches the second. main.html is asked only once, although it
        // also appears among the extra assets.
        assertEquals(List.of("primary:main.html", "primary:app.js", "first:app.js",
                "primary:style.css", "first:style.css", "second:style.css"), asked);
    }

    @Test
    void refusesOtherMountsMissingAndOversizedAssets() {
        // big.js yields one byte over the limit, main.html yields an empty stream, and every other
        // path is missing. The single fallback finds nothing.
        var resolver = new AssetResolver("ui", path -> path.equals("big.js")
                ? new ByteArrayInputStream(new byte[ClasspathAssets.MAX_ASSET_BYTES + 1])
                : path.equals("main.html") ? InputStream.nullInputStream() : null, List.of(path -> null));
        assertThrows(IllegalArgumentException.class, () -> resolver.document("cbn-assets://other/main.html", List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.document("cbn-assets://ui/main.html", List.of("cbn-assets://other/app.js")));
        var missing = assertThrows(IOException.class,
                () -> resolver.document("cbn-assets://ui/main.html", List.of("cbn-assets://ui/gone.js")));
        assertTrue(missing.getMessage().contains("cbn-assets://ui/gone.js"));
        var big = assertThrows(IOException.class,
                () -> resolver.document("cbn-assets://ui/main.html", List.of("cbn-assets://ui/big.js")));
        assertTrue(big.getMessage().contains("size limit"));
    }

    @Test
    void mimeFollowsTheExtensionAndRefusesOthers() {
        // Upper-case extensions also match, as in Main.HTML.
        assertEquals("text/html", AssetResolver.mime("pages/Main.HTML"));
        assertEquals("text/javascript", AssetResolver.mime("app.min.js"));
        assertEquals("image/png", AssetResolver.mime("img/face.png"));
        // A path is refused if its extension is unknown, if it has no extension, or if ".js"
        // appears only in a directory name and not in the file name.
        for (String path : List.of("tool.exe", "README", "dir.js/file"))
            assertThrows(IllegalArgumentException.class, () -> AssetResolver.mime(path));
        var resolver = new AssetResolver("ui", path -> InputStream.nullInputStream(), List.of());
        assertThrows(IllegalArgumentException.class, () -> resolver.document("cbn-assets://ui/app.js", List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.document("cbn-assets://ui/main.html", List.of("cbn-assets://ui/run.exe")));
    }
}
