// Stand-in for the game's profile reference, written from this project's calls.
package net.minecraft.world.item.component;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A player named by id or by name; a name stands for its offline id. */
public abstract class ResolvableProfile {
    private final String name;
    private final UUID id;

    private ResolvableProfile(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))) { };
    }

    public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(null, id) { }; }

    public String name() { return name; }

    public UUID id() { return id; }
}
