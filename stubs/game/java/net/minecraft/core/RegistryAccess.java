// Stand-in for the game's registry access, written from this project's calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
