/*
 * Routes mouse buttons, moves and scrolls to the GPU dev tools, showcase and overlay interaction
 * in that order, with positions scaled from window pixels to GUI coordinates. Buttons and scrolls
 * stop at the first handler returning true and then skip vanilla; moves reach all three after
 * vanilla. Mouse grabbing is blocked while any of the three owns the cursor, and CbnMouseReset
 * clears the shadowed button and motion state.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnGpuDevTools;
import com.melmetor.minecraft.CbnGpuShowcase;
import com.melmetor.minecraft.CbnMouseReset;
import com.melmetor.minecraft.CbnOverlayInteraction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class CbnOverlayMouseMixin implements CbnMouseReset {
    @Shadow @Final private Minecraft minecraft;
    @Shadow private double xpos, ypos, accumulatedDX, accumulatedDY;
    @Shadow private boolean isLeftPressed, isMiddlePressed, isRightPressed;

    /**
     * Clears the pressed flags and the accumulated motion, so no button stays held and no stored
     * movement is applied afterwards.
     */
    @Override public void cbn$resetButtons() {
        isLeftPressed = false;
        isMiddlePressed = false;
        isRightPressed = false;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    /**
     * Both helpers convert raw window coordinates using vanilla's scaling for the current window.
     */
    @Unique private double cbn$x(double x) { return MouseHandler.getScaledXPos(minecraft.getWindow(), x); }
    @Unique private double cbn$y(double y) { return MouseHandler.getScaledYPos(minecraft.getWindow(), y); }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void cbn$button(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        // Buttons and scrolls use the stored xpos and ypos, which hold the last cursor position
        // before this event.
        if (CbnGpuDevTools.button(window, info.button(), action, cbn$x(xpos), cbn$y(ypos))
                || CbnGpuShowcase.button(window, info.button(), action, cbn$x(xpos), cbn$y(ypos))
                || CbnOverlayInteraction.button(window, info.button(), action, cbn$x(xpos), cbn$y(ypos))) {
            minecraft.getFramerateLimitTracker().onInputReceived();
            ci.cancel();
        }
    }

    /**
     * Injected at the tail, so vanilla handles the move first. All three handlers then receive it,
     * and none can cancel it.
     */
    @Inject(method = "onMove", at = @At("TAIL"))
    private void cbn$move(long window, double x, double y, CallbackInfo ci) {
        CbnGpuDevTools.move(window, cbn$x(x), cbn$y(y));
        CbnGpuShowcase.move(window, cbn$x(x), cbn$y(y));
        CbnOverlayInteraction.move(window, cbn$x(x), cbn$y(y));
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void cbn$scroll(long window, double dx, double dy, CallbackInfo ci) {
        if (CbnGpuDevTools.scroll(window, cbn$x(xpos), cbn$y(ypos), dx, dy)
                || CbnGpuShowcase.scroll(window, cbn$x(xpos), cbn$y(ypos), dx, dy)
                || CbnOverlayInteraction.scroll(window, cbn$x(xpos), cbn$y(ypos), dx, dy)) {
            minecraft.getFramerateLimitTracker().onInputReceived();
            ci.cancel();
        }
    }

    /**
     * Skipping grabMouse leaves the cursor free while any overlay owns it.
     */
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void cbn$keepCursor(CallbackInfo ci) {
        if (CbnGpuDevTools.ownsCursor() || CbnGpuShowcase.ownsCursor() || CbnOverlayInteraction.ownsCursor()) ci.cancel();
    }
}
