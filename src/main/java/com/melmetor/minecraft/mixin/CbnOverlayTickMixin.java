/*
 * Drives per-tick overlay input work at the start of each client tick. When the native output
 * smoke test is enabled, it also renders that test's frame after each runTick.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnGpuDevTools;
import com.melmetor.minecraft.CbnNativeOutputSmoke;
import com.melmetor.minecraft.CbnOverlayInteraction;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class CbnOverlayTickMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void cbn$inputTick(CallbackInfo ci) {
        // The native output smoke test replaces the dev tools tick.
        if (CbnNativeOutputSmoke.ENABLED) {
            CbnNativeOutputSmoke.tick();
        } else {
            CbnGpuDevTools.tick();
        }
        // Overlay interaction ticks in both branches.
        CbnOverlayInteraction.tick();
    }

    @Inject(method = "runTick", at = @At("RETURN"))
    private void cbn$nativeWindowFrame(CallbackInfo ci) {
        // Runs after runTick returns, so it follows the game's own frame.
        if (CbnNativeOutputSmoke.ENABLED) CbnNativeOutputSmoke.render();
    }
}
