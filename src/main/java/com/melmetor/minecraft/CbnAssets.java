package com.melmetor.minecraft;

import com.melmetor.browser.AssetResolver;
import com.melmetor.core.AssetKey;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Bundled webview assets. Paths are resolved from the classpath first; Minecraft resources are
 * consulted only for lowercase paths.
 */
public final class CbnAssets {
    private CbnAssets() {
    }

    public static AssetResolver bundled(String mount, String modNamespace, Class<?> owner) {
        // Constructed only to validate the namespace.
        new AssetKey(modNamespace, "main.html");
        // The classpath copy is checked first; the resource-manager lookup below only runs for
        // paths the classpath does not supply.
        return new AssetResolver(mount, AssetResolver.classpath(owner, "/assets/" + modNamespace + "/cbn/"),
                List.of(path -> {
                    // Resource identifiers only accept lowercase paths.
                    if (!path.equals(path.toLowerCase(Locale.ROOT)))
                        return null;
                    // An absent resource yields null so the resolver can report the path as
                    // missing; open() may throw IOException.
                    Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                            .getResource(Identifier.fromNamespaceAndPath(modNamespace, "cbn/" + path));
                    // ResourceManager honors higher-priority resource packs.
                    return resource.isPresent() ? resource.get().open() : null;
                }));
    }
}
