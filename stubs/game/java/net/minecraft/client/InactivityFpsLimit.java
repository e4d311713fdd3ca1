// Stand-in for the game's inactivity framerate setting, written from this project's calls.
package net.minecraft.client;

public enum InactivityFpsLimit {
    MINIMIZED, AFK
}
