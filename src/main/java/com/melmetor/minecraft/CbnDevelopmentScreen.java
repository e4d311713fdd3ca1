/*
 * Shows a development preview of webview assets that DevelopmentReload loads from a root directory
 * on disk, with a placeholder page until a browser is available. replacementBrowser passes the
 * base screen whatever the reload's poll returns for the current size and scale. The reload's
 * status is drawn at the bottom of each frame. State, commands and saving do nothing, closing
 * returns to the screen that back supplies, and removal closes the reload.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.DevelopmentAssets;
import com.melmetor.browser.DevelopmentReload;
import com.melmetor.core.ViewSize;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class CbnDevelopmentScreen extends CbnScreen {
    private final DevelopmentReload reload;
    private final Supplier<Screen> back;

    public CbnDevelopmentScreen(boolean enabled, Path gameDirectory, Path root,
                                String entry, List<String> dependencies,
                                Supplier<Screen> back) throws IOException {
        super(null, gameDirectory);
        this.back = back;
        reload = new DevelopmentReload(new DevelopmentAssets(enabled, root, entry, dependencies), gameDirectory);
    }

    @Override protected String html() {
        return "<html><body style='background:#181322;color:#e5e2ee;font:20px sans-serif;"
                + "padding:40px'>Preparing development preview. Escape returns.</body></html>";
    }
    @Override protected boolean fullWindowSurface() { return true; }
    /**
     * The view size and scale are passed on to poll, so a browser from the reload matches the
     * current surface.
     */
    @Override protected AsyncBrowser replacementBrowser(ViewSize size, double scale) { return reload.poll(size, scale); }

    /**
     * The state is an empty JSON object, and commands and saveChanges below do nothing, so the
     * preview pushes no game state and persists nothing.
     */
    @Override protected String stateJson() { return "{}"; }
    public String reloadStatus() { return reload.status(); }
    public CompletableFuture<String> inspect(String script) { return inspectBrowser(script); }
    @Override protected void commands(String json) { }
    @Override protected void saveChanges() { }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float dt) {
        super.extractRenderState(g, x, y, dt);
        // The text is drawn after the base screen, so it sits on top, 16 pixels above the bottom
        // edge, in opaque white.
        g.text(font, reload.status(), 8, height - 16, 0xffffffff);
    }

    /**
     * back is called only when the screen closes, so the screen to return to is chosen at that
     * moment.
     */
    @Override public void onClose() { minecraft.gui.setScreen(back.get()); }
    @Override public void removed() {
        // The finally block makes super.removed run even if closing the reload throws.
        try { reload.close(); } finally { super.removed(); }
    }
}
