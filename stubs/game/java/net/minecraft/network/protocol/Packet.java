// Stand-in for the game's network packet, written from this project's calls.
package net.minecraft.network.protocol;

/** A message for the listener type T. */
public interface Packet<T> {
}
