/*
 * Plays approved vanilla sounds for named UI cues. Each approved cue becomes a Runnable that plays
 * a UI sound instance. SoundCues receives these actions along with a gate that requires the cues
 * to be enabled, the caller's visibility check to pass and the game window to be active. Cue
 * validates pitch and volume, and registered accepts only a restricted namespaced ID found in the
 * sound event registry.
 */
package com.melmetor.minecraft;

import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.SoundCues;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Bridges lightweight UI cues into registered vanilla sound events. */
public final class CbnUiSounds implements AutoCloseable {
    public record Cue(SoundEvent sound, float pitch, float volume) {
        public Cue {
            Objects.requireNonNull(sound);
            // Pitch must lie in 0.5–2 and volume in 0–1; NaN and infinities are rejected by the
            // isFinite checks.
            if (!Float.isFinite(pitch) || pitch < .5f || pitch > 2f
                || !Float.isFinite(volume) || volume < 0 || volume > 1)
                throw new IllegalArgumentException("Sound pitch .5–2 and volume 0–1 required");
        }

        /** Resolves an explicitly declared Minecraft sound, never an arbitrary filesystem resource. */
        public static Cue registered(String id, float pitch, float volume) {
            // IDs must be at most 192 characters of lowercase letters, digits and _ . - with a
            // single ':' separator. The "://" and ".." checks reject those sequences even where
            // the pattern allows them.
            if (id == null || id.length() > 192 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || id.contains("://") || id.contains(".."))
                throw new IllegalArgumentException("Expected namespaced sound ID");
            var key = Identifier.parse(id);
            var sound = BuiltInRegistries.SOUND_EVENT.getOptional(key)
                .orElseThrow(() -> new IllegalArgumentException("Unknown sound: " + id));
            return new Cue(sound, pitch, volume);
        }
    }

    private final SoundCues cues;
    private boolean enabled = true;

    public CbnUiSounds(NativeCallbacks callbacks, Map<String, Cue> approved, BooleanSupplier visible) {
        var mc = Minecraft.getInstance();
        var actions = new HashMap<String, Runnable>();
        // Each action captures its own cue, so later changes to the approved map do not alter
        // registered actions.
        approved.forEach((name, cue) -> actions.put(name, () -> mc.getSoundManager()
            .play(SimpleSoundInstance.forUI(cue.sound(), cue.pitch(), cue.volume()))));
        cues = new SoundCues(
            callbacks,
            actions,
            () -> enabled && visible.getAsBoolean() && mc.isWindowActive());
    }

    public void enabled(boolean value) {
        enabled = value;
    }

    public long submitted() {
        return cues.submitted();
    }

    @Override
    public void close() {
        cues.close();
    }
}
