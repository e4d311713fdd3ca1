/*
 * Appends the GPU dev tools key mappings to the client options once their constructor returns, but
 * only when those tools are enabled. Options are then reloaded, so saved bindings also apply to
 * the appended keys.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnGpuDevTools;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
abstract class CbnDevOptionsMixin {
    @Shadow @Final @Mutable public KeyMapping[] keyMappings;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void cbn$developmentKeys(CallbackInfo ci) {
        if (!CbnGpuDevTools.ENABLED) return;
        KeyMapping[] keys = CbnGpuDevTools.mappings();
        int old = keyMappings.length;
        // Grows the array by the added count while keeping existing entries at the front, e.g. 100
        // existing plus 3 dev keys gives 103 slots. The arraycopy then fills slots 100 to 102.
        keyMappings = Arrays.copyOf(keyMappings, old + keys.length);
        System.arraycopy(keys, 0, keyMappings, old, keys.length);
        ((Options)(Object)this).load();
        // Rebuilds vanilla's key lookup so that it includes the appended mappings.
        KeyMapping.resetMapping();
    }
}
