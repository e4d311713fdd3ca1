/*
 * Offers each key press and typed character to the GPU dev tools, then the showcase, then overlay
 * interaction, all before vanilla keyboard handling. The first handler that returns true stops the
 * rest and cancels vanilla's processing.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnGpuDevTools;
import com.melmetor.minecraft.CbnGpuShowcase;
import com.melmetor.minecraft.CbnOverlayInteraction;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class CbnOverlayKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void cbn$key(long window, int action, KeyEvent event, CallbackInfo ci) {
        // Short-circuit order sets priority: a key the dev tools consume never reaches the
        // showcase or the overlay.
        if (CbnGpuDevTools.key(window, action, event)
                || CbnGpuShowcase.key(window, action, event)
                || CbnOverlayInteraction.key(window, action, event)) {
            // Reports the input to the framerate limit tracker, since the cancelled vanilla
            // handler will not run.
            Minecraft.getInstance().getFramerateLimitTracker().onInputReceived();
            ci.cancel();
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void cbn$character(long window, CharacterEvent event, CallbackInfo ci) {
        if (CbnGpuDevTools.character(window, event.codepointAsString())
                || CbnGpuShowcase.character(window)
                || CbnOverlayInteraction.character(window, event.codepointAsString())) {
            Minecraft.getInstance().getFramerateLimitTracker().onInputReceived();
            ci.cancel();
        }
    }
}
